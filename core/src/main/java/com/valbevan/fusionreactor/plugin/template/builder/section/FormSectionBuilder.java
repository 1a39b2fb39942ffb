package com.valbevan.fusionreactor.plugin.template.builder.section;

import com.valbevan.fusionreactor.plugin.template.sections.form.fields.ButtonField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A form of a page, in tabs: each header starts a tab, and the fields added after it go into it.
 */
public class FormSectionBuilder {
    /** Where the submit button is shown. */
    public enum Position {
        Top,
        Bottom
    }

    private final String type = "form";
    private final String id;
    private final String title;
    private final List<Tab> tabs = new ArrayList<>();
    private String selectedTab;
    private Map<String, Object> submitButton;

    public FormSectionBuilder(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /** Starts a tab named by the header. */
    public void addHeader(String header) {
        tabs.add(new Tab(header));
    }

    /** Names the tab shown first, by its header. */
    public void setSelectedTab(String header) {
        this.selectedTab = header;
    }

    public void addDropDownSelector(String name, String label, String help, Map<Integer, String> values, String selected) {
        Map<String, Object> field = field("dropdown", name, label, help);
        field.put("values", values);
        field.put("selected", selected);
        currentTab().fields.add(field);
    }

    public void addBooleanSelector(String name, String label, String help, String trueValue, String falseValue, boolean selected) {
        Map<String, Object> field = field("boolean", name, label, help);
        field.put("trueValue", trueValue);
        field.put("falseValue", falseValue);
        field.put("selected", selected);
        currentTab().fields.add(field);
    }

    public TextField addTextField(String name, String label, String help, String value) {
        TextField field = new TextField(name, label, help, value);
        currentTab().fields.add(field);
        return field;
    }

    public ButtonField addButtonField(String name, String label, String help) {
        ButtonField field = new ButtonField(name, label, help);
        currentTab().fields.add(field);
        return field;
    }

    /** Adds HTML text to the current tab. */
    public void addDescriptionField(String html, String cssClasses) {
        currentTab().fields.add(description(html, cssClasses));
    }

    /** Adds HTML text to the selected tab, or to the current tab when no known tab is selected. */
    public void addDescriptionFieldToSelectedTab(String html, String cssClasses) {
        Tab target = currentTab();
        for (Tab tab : tabs) {
            if (tab.header.equals(selectedTab)) {
                target = tab;
            }
        }
        target.fields.add(description(html, cssClasses));
    }

    /** The button that submits the form's fields to the URL through the event function. */
    public void setSubmitButton(String label, String url, Position position, String eventFunction) {
        submitButton = new LinkedHashMap<>();
        submitButton.put("label", label);
        submitButton.put("url", url);
        submitButton.put("position", position.name());
        submitButton.put("eventFunction", eventFunction);
    }

    private Tab currentTab() {
        if (tabs.isEmpty()) {
            addHeader("");
        }
        return tabs.get(tabs.size() - 1);
    }

    private static Map<String, Object> field(String type, String name, String label, String help) {
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("type", type);
        field.put("name", name);
        field.put("label", label);
        field.put("help", help);
        return field;
    }

    private static Map<String, Object> description(String html, String cssClasses) {
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("type", "description");
        field.put("html", html);
        field.put("cssClasses", cssClasses);
        return field;
    }

    private static class Tab {
        private final String header;
        private final List<Object> fields = new ArrayList<>();

        Tab(String header) {
            this.header = header;
        }
    }
}
