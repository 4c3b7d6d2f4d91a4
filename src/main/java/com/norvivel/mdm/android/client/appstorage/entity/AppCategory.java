/*
 * Named group of apps that share one category.
 */
package com.norvivel.mdm.android.client.appstorage.entity;

import java.util.ArrayList;

public class AppCategory {

    public String  categoryName;
    public ArrayList<App> products;
}
