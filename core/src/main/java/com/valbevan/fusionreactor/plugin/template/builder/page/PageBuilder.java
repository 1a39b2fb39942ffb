/*
 * Collects a page's form sections in the order they are added; toJSONString hands the builder
 * itself to Json, which writes its id, title and sections fields as JSON.
 */
package com.valbevan.fusionreactor.plugin.template.builder.page;

import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Json;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a page model (a title and sections), which the browser renders from its JSON.
 */
public class PageBuilder {
    private final String id;
    private final String title;
    private final List<Object> sections = new ArrayList<>();

    public PageBuilder(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The page keeps the returned section, so fields added to it later still appear in the page's
     * JSON.
     */
    public FormSectionBuilder addFormSection(String id, String title) {
        FormSectionBuilder section = new FormSectionBuilder(id, title);
        sections.add(section);
        return section;
    }

    public String toJSONString() {
        return Json.toJSONString(this);
    }
}
