package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

/**
 * A button of a form: pressed, it calls its event function with its arguments (for example,
 * submits the form to a command URL).
 */
public class ButtonField {
    private final String type = "button";
    private final String name;
    private final String label;
    private final String help;
    private boolean hideButtonLabel;
    private String eventFunction;
    private String[] eventArguments;
    private boolean disabled;

    public ButtonField(String name, String label, String help) {
        this.name = name;
        this.label = label;
        this.help = help;
    }

    public void setHideButtonLabel(boolean hideButtonLabel) {
        this.hideButtonLabel = hideButtonLabel;
    }

    public void setEventFunction(String eventFunction, String[] eventArguments) {
        this.eventFunction = eventFunction;
        this.eventArguments = eventArguments;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
