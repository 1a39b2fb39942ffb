package com.valbevan.fusionreactor.plugin.template.page;

import com.valbevan.fusionreactor.plugin.template.helper.Json;

/**
 * The answer to a command that changes something: a status and a message.
 */
public class ResponsePage {
    private final String status;
    private final String message;

    private ResponsePage(String status, String message) {
        this.status = status;
        this.message = message;
    }

    public static ResponsePage successResponse(String message) {
        return new ResponsePage("success", message);
    }

    public String toJSONString() {
        return Json.toJSONString(this);
    }
}
