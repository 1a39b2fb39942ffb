package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

/**
 * A text input of a form: its value is submitted under its name.
 */
public class TextField {
    private final String type = "text";
    private final String name;
    private final String label;
    private final String help;
    private final String value;
    private boolean disabled;

    public TextField(String name, String label, String help, String value) {
        this.name = name;
        this.label = label;
        this.help = help;
        this.value = value;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
