/*
 * One pager page: its title, its fragment kind and its app list.
 */
package com.norvivel.mdm.android.client.appstorage.entity;

import java.util.ArrayList;

public class PageItem {

    /**
     * Only RELATIVE is tested by the pager adapter; every other value gives a grid.
     */
    final static public int RELATIVE = 1;
    final static public int GRID = 0;

    public String title;
    public int    fragmentKind;
    public ArrayList<App> appList;
}
