/*
 * Holds one button entry: a component and title fixed at construction, plus an optional customer
 * and URL. It is built either from the two values, leaving customer and url null, or from a
 * property-list configuration that reads "component", "title", "customer" and "url", passing "" as
 * the default for the last two.
 */
package com.evnotro.cadena.model;

import com.ralvonor.commons.utils.XMLPropertyListNoValidateConfiguration;

public class RadioInfoButton {

    private final String component;
    private final String title;
    private String customer;
    private String url;

    public RadioInfoButton(String component, String title) {
        this.component = component;
        this.title = title;
    }

    public String getComponent() {
        return component;
    }

    public String getTitle() {
        return title;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public RadioInfoButton(XMLPropertyListNoValidateConfiguration config) {
        component = config.getString("component");
        title = config.getString("title");
        customer = config.getString("customer", "");
        url = config.getString("url", "");
    }
}
