/*
 * Background task that posts a URL, parses the XML reply into App objects and groups them into
 * categories. A progress dialog is shown on the UI thread before the work, updated with a running
 * count during it and dismissed after the result is handed to the delegate. Each application
 * element's child tags fill App fields, and the valid apps are grouped by category in document
 * order. The grouped list and the count of application elements seen are passed to
 * AsyncResponse.processFinish.
 */
package com.norvivel.mdm.android.client.appstorage.parsers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.norvivel.mdm.android.client.appstorage.AppHelper;
import com.norvivel.mdm.android.client.appstorage.AsyncResponse;
import com.norvivel.mdm.android.client.appstorage.entity.App;
import com.norvivel.mdm.android.client.appstorage.entity.AppCategory;
import com.norvivel.mdm.android.client.base.Constants;
import com.norvivel.mdm.android.client.base.tools.StringHelper;
import com.norvivel.mdm.android.client.base.web.HTTPPostConnection;
import com.norvivel.mdm.android.client.base.web.HTTPURLParameter;
import com.norvivel.mdm.android.client.helpers.ExceptionHelper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ParseXML
    extends AsyncTask<String,String,ArrayList<AppCategory>>
{
    final static private String TAG = Constants.TAG_PREFFIX + "AppStorageXML";

    /**
     * Must be assigned before the task finishes, since onPostExecute calls it without a check.
     */
    public AsyncResponse delegate = null;
    private final Context mContext;
    private ProgressDialog mDialog = null;
    /**
     * Written in the background thread and read in onPostExecute; it counts every application
     * element, valid or not.
     */
    private int totalAppsCount = 0;

    public ParseXML(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mDialog = new ProgressDialog(mContext);
        mDialog.setTitle("AppStorage");
        mDialog.setMessage("Connecting...");
        mDialog.show();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Only the first value is shown; each update replaces the previous message.
        mDialog.setMessage(values[0]);
    }

    @Override
    protected ArrayList<AppCategory> doInBackground(String... strings) {

        ArrayList<AppCategory> result = new ArrayList<>();

        try {
            // The first execute argument is the URL; any further arguments are ignored.
            final HTTPURLParameter parameter = new HTTPURLParameter(strings[0]);
            final HTTPPostConnection connection = new HTTPPostConnection(parameter, false);

            // Blocking network call, allowed because this runs off the UI thread.
            final String response = connection.connect();

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations so external entities cannot be resolved
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // Feature not supported by this parser
            }

            DocumentBuilder builder          = factory.newDocumentBuilder();
            // The reply is turned back into bytes with the platform default charset before
            // parsing.
            Document        document         = builder.parse(new ByteArrayInputStream(response.getBytes()));
            org.w3c.dom.Element  documentElement = document.getDocumentElement();
            // Matches application elements at any depth, in document order, which sets the order
            // of apps and groups.
            NodeList        children         = documentElement.getElementsByTagName("application");

            int n = children.getLength();

            // Grouping state: the group being filled and its apps, flushed into result when the
            // category changes.
            ArrayList<App> currentProducts = new ArrayList<>();
            AppCategory        currentCategory = new AppCategory();

            App appItem = null;
            for(int i = 0; i < n;i++) {
                Element element = (Element) children.item(i);
                NodeList nodeList = element.getChildNodes();
                if (nodeList != null) {
                    appItem = new App();

                    for (int j = 0; j < nodeList.getLength(); j++) {
                        // Text and other non-element children, such as whitespace between tags,
                        // become null and match no tag.
                        Element product = nodeList.item(j) instanceof Element ? (Element) nodeList.item(j) : null;

                        // Tag names match regardless of case; if a tag repeats, the last one wins.
                        if (product != null && product.getTagName().equalsIgnoreCase("id")) {
                            appItem.appID = product.getTextContent();
                        }
                        if (product != null && product.getTagName().equalsIgnoreCase("name")) {
                            appItem.title = appItem.headerContent = product.getTextContent();
                        }
                        if (product != null && product.getTagName().equalsIgnoreCase("version")) {
                            appItem.subText = product.getTextContent();
                        }
                        if (product != null && product.getTagName().equalsIgnoreCase("description")) {
                            appItem.subText2 = product.getTextContent();
                        }
                        if (product != null && product.getTagName().equalsIgnoreCase("category")) {
                            String category = product.getTextContent();
                            // An empty category becomes "N/A", so uncategorised apps still group
                            // together.
                            if (StringHelper.equals(category,"")) {
                                category = "N/A";
                            }
                            appItem.category = category;
                        }
                        if (product != null && product.getTagName().equalsIgnoreCase("url")) {
                            appItem.href = AppHelper.fixMarketUrl(product.getTextContent());
                        }
                        if (product != null && product.getTagName().equalsIgnoreCase("mdm_url")) {
                            appItem.mdmUrl = product.getTextContent();
                        }
                        if (product != null && product.getTagName().equalsIgnoreCase("download_url")) {
                            appItem.downloadUrl = product.getTextContent();
                        }
                        if (product != null && product.getTagName().equalsIgnoreCase("market")) {
                            appItem.appIsInMarket = product.getTextContent();
                        }
                        if (product != null && product.getTagName().equalsIgnoreCase("icon")) {
                            appItem.iconBitmapB64 = product.getTextContent();
                        }
                    }
                }

                if (appItem != null) {
                    // check() runs before isValid(); only apps that pass join a group.
                    appItem.check();

                    if (appItem.isValid()) {
                        // A new group starts only when the category changes from the previous
                        // valid app; for categories A, A, B, A the result is A(2), B(1), A(1), so
                        // non-adjacent apps of one category are not merged.
                        if ((currentCategory.categoryName != null) &
                                (appItem.category != null) &&
                                !currentCategory.categoryName.equalsIgnoreCase(appItem.category)) {
                            currentCategory.products = currentProducts;
                            result.add(currentCategory);
                            currentProducts = new ArrayList<>();
                            currentCategory = new AppCategory();
                        }

                        currentCategory.categoryName = appItem.category;
                        currentProducts.add(appItem);
                    }
                }
                // Counted before the validity outcome matters, so invalid entries raise the count
                // too.
                totalAppsCount++;
                publishProgress("Loading " + totalAppsCount + " applications");

            }
            // The last group is always added, so a reply with no valid apps gives one category
            // with a null name and an empty list.
            currentCategory.products = currentProducts;
            result.add(currentCategory);
        } catch(Throwable connectLoop) {
            ExceptionHelper.appendToLog(connectLoop);
        }

        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<AppCategory> appCategories)
    {
        super.onPostExecute(appCategories);

        // The delegate runs while the dialog is still showing; the dialog is dismissed only after
        // it returns.
        delegate.processFinish(appCategories, totalAppsCount);

        mDialog.dismiss();
    }
}
