/*
 * Holds one side-menu entry: its text, an icon given as a resource id or a URL, an integer menu
 * type, an analytics event name and, depending on the kind of entry, a link, an app package with
 * URL scheme and data, a customer value or a list of child entries. The four constructors cover
 * these kinds, and any field a constructor skips keeps its default. Views for a row's icon and
 * progress bar can be attached to the entry. The static validate methods check that the fields
 * each kind needs are not null.
 */
package com.evnotro.cadena.model;

import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evnotro.cadena.listItem.EnvivoItem;

import java.util.ArrayList;
import java.util.List;

public class SideMenuItem {

    private String name;
    private String description;
    private int iconId;
    private ProgressBar progressBar;
    private ImageView icon;
    private EnvivoItem envivoItem;
    private int menuType = 0;
    /**
     * These string fields start as empty strings, not null, so the validate methods fail on them
     * only if null is later passed through a setter or a constructor argument.
     */
    private String analyticsEvent = "";
    private String link = "";
    private String appPackage = "";
    private String urlScheme = "";
    private String data = "";
    private String iconUrl = "";
    private String customer = "";
    private boolean isExpanded;
    private boolean isSubMenu;
    /**
     * Starts empty, so entries built with the last three constructors fail validateSubMenuItem
     * unless children are added through getSubmenus.
     */
    private List<SideMenuItem> submenus = new ArrayList<>();


    public SideMenuItem(String name, String iconUrl, int menuType, String analyticsEvent, ArrayList<SideMenuItem> submenus) {
        this.name = name;
        this.iconUrl = iconUrl;
        this.menuType = menuType;
        this.analyticsEvent = analyticsEvent;
        // Stores the caller's list itself, not a copy, so later changes to that list show up here.
        // Passing null makes validateSubMenuItem throw when it calls isEmpty.
        this.submenus = submenus;
    }

    public SideMenuItem(String name, int iconId, int menuType, String analyticsEvent) {
        this.name = name;
        this.iconId = iconId;
        this.menuType = menuType;
        this.analyticsEvent = analyticsEvent;
    }

    public SideMenuItem(String name, int iconId, int menuType, String customer, String analyticsEvent) {
        this.name = name;
        this.iconId = iconId;
        this.menuType = menuType;
        this.customer = customer;
        this.analyticsEvent = analyticsEvent;
    }


    public SideMenuItem(String name, int iconId, EnvivoItem envivoItem, int menuType, String analyticsEvent) {
        this.name = name;
        this.iconId = iconId;
        this.envivoItem = envivoItem;
        this.menuType = menuType;
        this.analyticsEvent = analyticsEvent;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setIcon(ImageView icon) {
        this.icon = icon;
    }

    public ImageView getIcon() {
        return icon;
    }

    public EnvivoItem getEnvivoItem() {
        return envivoItem;
    }

    public int getMenuType() {
        return menuType;
    }

    public String getAnalyticsEvent() {
        return analyticsEvent;
    }

    @Override
    public boolean equals(Object obj) {
        // Two items are equal exactly when their names are equal, and every other field is
        // ignored. For example, two items named alike count as one in a HashSet, because hashCode
        // uses the same name. The name must be non-null, since both methods dereference it.
        if (obj != null && obj instanceof SideMenuItem) {
            return this.name.equals(((SideMenuItem) obj).getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public String getUrlScheme() {
        return urlScheme;
    }

    public void setUrlScheme(String urlScheme) {
        this.urlScheme = urlScheme;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    public boolean isSubMenu() {
        return isSubMenu;
    }

    public void setSubMenu(boolean subMenu) {
        isSubMenu = subMenu;
    }

    /**
     * Returns the live list, so a caller that adds children through it changes this item directly.
     */
    public List<SideMenuItem> getSubmenus() {
        return submenus;
    }

    /**
     * Each validate method checks only that the fields its kind needs are not null. An empty
     * string passes, and a null item throws.
     */
    public static boolean validateAppScreenMenuItem(SideMenuItem item){
        return item.name != null &&
                item.iconUrl != null &&
                item.analyticsEvent != null;
    }

    public static boolean validateWebviewItem(SideMenuItem item){
        return item.name != null &&
                item.iconUrl != null &&
                item.link != null &&
                item.analyticsEvent != null;
    }
    public static boolean validateAppItem(SideMenuItem item){
        return item.name != null &&
                item.iconUrl != null &&
                item.appPackage != null &&
                item.urlScheme != null &&
                item.data != null &&
                item.analyticsEvent != null;
    }

    public static boolean validateMensajeroItem(SideMenuItem item){
        return item.name != null &&
                item.iconUrl != null &&
                item.customer != null &&
                item.analyticsEvent != null;
    }

    /**
     * Checks the same three fields as validateAppScreenMenuItem.
     */
    public static boolean validateMoreMenuItem(SideMenuItem item){
        return item.name != null &&
                item.iconUrl != null &&
                item.analyticsEvent != null;
    }

    /**
     * Also needs at least one child. A null submenus list throws here instead of returning false.
     */
    public static boolean validateSubMenuItem(SideMenuItem item){
        return item.name != null &&
                item.iconUrl != null &&
                item.analyticsEvent != null && !item.submenus.isEmpty();
    }
}
