/*
 * Shows one configured widget inside a WebView sized to the fragment's area. onViewCreated reads
 * the widget and header data from the arguments; if they are missing, it posts a "closed"
 * channel_op result instead. Layout listeners register ResizeListener instances on the refresh
 * layout's view tree, and loadChart does nothing until the width and height fields are nonzero.
 * loadChart either loads the widget URL with its query, or, when the query holds widget_type,
 * reads the named asset as an HTML template, rewrites its "var name" lines from the query and from
 * localized strings, and loads the result. The WebViewClient calls the template's update functions
 * after the page finishes and shows an unavailable message on a main-frame error.
 */
package app.chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elsarel.thingshow.R;

import app.channels.AppUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;

public class ListFragment extends Fragment {

    /**
     * Set in onAttach when the host implements WidgetHeaderListener and cleared in onDetach; the
     * header is set only while this is non-null.
     */
    public WidgetHeaderListener listener;
    /**
     * Replaced by a new instance on every loadChart, and its JavaScript is switched off on pause
     * and on replacement.
     */
    public WebView webView;  // for showing widget
    public WidgetConfig widget;  // widget instance
    public SwipeRefreshLayout refreshLayout;
    public LinearLayout container;
    /**
     * Available area in pixels, together with height; while either is zero, loadChart returns at
     * once, and while width is zero, onResume skips it.
     */
    public int width;
    public int height;
    /**
     * 0, 1 and 2 pick the public, private and virtual header icon; any other value keeps the
     * launcher icon.
     */
    public int channelType;
    public String title;
    public String subtitle;
    public int channelNum;
    public Menu menu;  // for showing menu.
    public MenuInflater menuInflater;

    /**
     * The layout must supply the swipe_layout, layout and dim_overlay views that onViewCreated
     * uses without null checks.
     */
    public ListFragment() {
        super(R.layout.fragment_view_widget);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        menuInflater = inflater;
        menu.clear();
        menuInflater.inflate(R.menu.menu_view_chart, menu);
        menu.getItem(0).setVisible(false);
        menu.getItem(1).setVisible(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if(webView != null) {
            webView.getSettings().setJavaScriptEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (width != 0)
            loadChart();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // get extras
        final Bundle bundle = getArguments();
        if(bundle != null) {
            // With no arguments, or no widget in them, a result is sent to close the channel and
            // the setup stops.
            widget = (WidgetConfig)bundle.getSerializable("widget");
            // When absent, num and type read as 0 and title and subtitle as null.
            channelNum = bundle.getInt("num");
            channelType = bundle.getInt("type");
            title = bundle.getString("title");
            subtitle = bundle.getString("subtitle");
        }
        if(bundle == null || widget == null) {
            Toast.makeText(getContext(), getString(R.string.internal_error), Toast.LENGTH_SHORT).show();
            // close channel
            Bundle extras = new Bundle();
            extras.putString("opcode", "closed");
            getParentFragmentManager().setFragmentResult("channel_op", extras);
            return;
        }
        // header
        if(listener != null) {
            int iconId = R.drawable.ic_launcher;
            if (channelType == 0) iconId = R.drawable.ic_public_40dp;
            else if (channelType == 1) iconId = R.drawable.ic_private_40dp;
            else if (channelType == 2) iconId = R.drawable.ic_virtual_40dp;
            listener.setHeader(title, subtitle, iconId);
        }
        // swipe layout
        refreshLayout = view.findViewById(R.id.swipe_layout);
        // Pull to refresh is turned off, but the web client still clears the refreshing indicator
        // when a load ends.
        refreshLayout.setEnabled(false);
        container = view.findViewById(R.id.layout);

        // layout listener
        container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int leftWas, int topWas
                    , int rightWas, int bottomWas) {
                refreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ResizeListener(ListFragment.this));
            }
        });

        // dim overlay
        TextView overlay = view.findViewById(R.id.dim_overlay);
        // Otherwise the overlay keeps the visibility given in the layout file.
        if(AppUtils.isAutoDimEnabled(getContext())) {
            overlay.setVisibility(View.VISIBLE);
        }
        // enable options menu
        setHasOptionsMenu(true);
        // listen for the finished layout
        refreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ResizeListener(this));
    }

    /**
     * Tears down any previous WebView, adds a new one to the container and sizes it to the
     * widget's aspect ratio, then either loads the widget URL or fills a local HTML template,
     * depending on whether the query holds widget_type.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public final void loadChart() {
        // Both sizes are needed for the fit below; a zero width or height would also give a zero
        // initial scale.
        if (width == 0 || height == 0) return;
        // The old view's scripts and loading are stopped before it leaves the container.
        if(this.webView != null) {
            webView.getSettings().setJavaScriptEnabled(false);
            webView.stopLoading();
            container.removeAllViews();
        }
        // setup web view
        webView = new WebView(getContext());
        container.addView(webView);
        // Layout changes of the new view also register a ResizeListener.
        webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int leftWas, int topWas
                    , int rightWas, int bottomWas) {
                refreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ResizeListener(ListFragment.this));
            }
        });
        // A fresh client is set on each load, since the client removes itself after the first
        // finish or error.
        webView.setWebViewClient(new ListFragment.WidgetWebViewClient());

        // determine size of widget relative to screen
        float ratio = (float)widget.width / (float)widget.height;
        if (width / ratio < height) {
            webView.getLayoutParams().width = width;
            webView.getLayoutParams().height = (int)(width / ratio) + AppUtils.dpToPx(5);
            // setInitialScale takes a percentage, so content at the widget's own pixel width fills
            // the view.
            webView.setInitialScale(width * 100 / widget.width);
        } else {
            webView.getLayoutParams().width = (int)(height * ratio);
            webView.getLayoutParams().height = height;
            webView.setInitialScale(height * 100 / widget.height);
        }

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.invalidate();

        /* check for local rendering */
        HashMap<String, String> params = AppUtils.parseQueryParams(widget.url);
        if (widget.sourceType == 1) {
            if (widget.apiKey != null && !widget.apiKey.isEmpty()) {
                params.put("api_key", widget.apiKey);
            }
        }
        String widgetType = null;
        // If the key is present but maps to null, this is treated as an internal error and closes
        // the channel, as a missing widget does.
        if (params.containsKey("widget_type")) {
            widgetType = params.get("widget_type");
            if (widgetType == null) {
                Toast.makeText(getContext(), getResources().getString(R.string.internal_error), Toast.LENGTH_SHORT).show();
                // close channel
                Bundle extras = new Bundle();
                extras.putString("opcode", "closed");
                getParentFragmentManager().setFragmentResult("channel_op", extras);
                return;
            }
        }

        // A widget_type means local rendering, and the last path segment of the widget URL names
        // the asset template.
        if (widgetType != null) {
            Uri uri = Uri.parse(widget.url);
            String assetName = uri.getPathSegments().get(uri.getPathSegments().size() - 1);

        /* load html template as string */
            String html = "";
            try {
                AssetManager am = getActivity().getAssets();
                InputStream is = am.open(assetName);
                // available() is taken as the whole file size. Each read fills the buffer after
                // what is already read, and the end of the stream stops the loop.
                int fileSize = is.available();
                byte[] buffer = new byte[fileSize];
                int bytesRead = 0;
                for(int offset = 0; offset < fileSize && bytesRead != -1; offset += bytesRead) {
                    bytesRead = is.read(buffer, offset, fileSize - offset);
                }
                is.close();
                // The bytes are decoded with the platform default charset.
                html = new String(buffer);
            } catch (Exception e) {
                // A missing or unreadable template shows the unavailable message, as a failed
                // load does.
                webView.loadDataWithBaseURL("", "<center>" + getString(R.string.unavailable) + "</center>", "text/html", "UTF-8", "");
                return;
            }

            // The parsed widget_type picks the template kind: 1 gauges, 3 lamps, 2 numbers, and 4
            // gets only strings, the key, the URL and the interval. Any other value loads the
            // template as read.
            if(Integer.parseInt(widgetType) == 1) { // gauges
                String minS = params.get("min");
                String maxS = params.get("max");
                // min and max default to 0 when absent and bound the tick labels and regions
                // below.
                float min = Float.parseFloat(minS != null ? minS:"0");
                float max = Float.parseFloat(maxS != null ? maxS:"0");
                // Numbers pass through jsNumber and text through jsString before being written;
                // colors get a leading '#'.
                html = replaceVariable(html, "var fieldNumber", jsNumber(params.get("field")));
                html = replaceVariable(html, "var updateInterval", jsNumber(params.get("update_interval")));
                html = replaceVariable(html, "var minValue", jsNumber(params.get("min")));
                html = replaceVariable(html, "var maxValue", jsNumber(params.get("max")));
                // The round and api_key lines are replaced only when given; otherwise the
                // template's own line is left as is.
                if (params.containsKey("round")) {
                    html = replaceVariable(html, "var round", jsString(params.get("round")));
                }
                html = replaceVariable(html, "var type", jsString(params.get("type")));
                if (params.containsKey("api_key")) {
                    html = replaceVariable(html, "var apiKey", jsString(params.get("api_key")));
                }
                html = replaceVariable(html, "var url", jsString(params.get("url")));
                html = replaceVariable(html, "var color", jsString("#" + params.get("color")));
                html = replaceVariable(html, "var bgColor", jsString("#" + params.get("bgcolor")));
                String type = params.get("type");
                // Ticks, labels and regions apply to every gauge type except donut; a null type
                // skips them too.
                if (type != null && !type.equals("donut")) {
                    if (params.containsKey("ticks")) {
                        html = replaceVariable(html, "var tickSectors", jsNumber(params.get("ticks")));
                        String withTickLabels = params.get("labels");
                        String ticks = params.get("ticks");
                        if (withTickLabels != null && withTickLabels.equals("true") && ticks != null) {
                            // Gives t+1 evenly spaced floats from min to max; e.g. min 0, max 100,
                            // ticks 4 gives [0.0,25.0,50.0,75.0,100.0], and ticks 0 gives just
                            // [0.0].
                            int t = Integer.parseInt(ticks);
                            StringBuilder labels = new StringBuilder("[");
                            for (int i = 0; i <= t; i++) {
                                if (i == 0) {
                                    labels.append(min);
                                } else {
                                    labels.append(",").append((max - min) / t * i + min);
                                }
                            }
                            labels.append("]"); /* setup labels */
                            html = replaceVariable(html, "var labels", labels.toString());
                            // staticLabels is set true only when a label list is written.
                            html = replaceVariable(html, "var staticLabels", "true");
                        }
                    }
                    // Regions are separated by ';', and each splits on ',' into a min at index 1,
                    // a max at index 2 and a hex color at index 3; index 0 is not read here.
                    String sections = params.get("regions");
                    if (sections != null && sections.split(";").length > 0) {
                        String dynamic = params.get("dynamic_color");
                        boolean dynamicColor = dynamic != null && dynamic.equals("true");
                        String[] sectionList = sections.split(";");
                        StringBuilder zones = new StringBuilder("[");
                        for (String section : sectionList) {
                            String[] sectionPart = section.split(",");
                            float sectMin = Float.parseFloat(sectionPart[1]);
                            float sectMax = Float.parseFloat(sectionPart[2]);
                            // A region with either bound outside [min, max] is dropped, not
                            // clipped.
                            if (sectMin < min || sectMin > max || sectMax < min || sectMax > max)
                                continue;
                            // The builder holds only '[' until the first zone, so a comma goes
                            // only between zones.
                            if (zones.toString().length() > 1) {
                                zones.append(",");
                            }
                            if (dynamicColor) {
                                // In dynamic mode each zone is written as [fraction, color]. The
                                // fraction is (sectMin-min)/(max-min), and the color has no '#'.
                                zones.append("[").append((sectMin - min) / (max - min)).append(",").append(jsString(sectionPart[3])).append("]");
                            } else {
                                // The same region here gives
                                // {strokeStyle:"#ff0000",min:30,max:100}.
                                zones.append("{strokeStyle:").append(jsString("#" + sectionPart[3])).append(",min:").append(jsNumber(sectionPart[1])).append(",max:").append(jsNumber(sectionPart[2])).append("}");
                            }
                        }
                        zones.append("]"); /* setup heat zones */
                        // The mode picks both the flag and the variable: colZones with
                        // percentColors when dynamic, and staticZones with zones otherwise.
                        html = dynamicColor ? replaceVariable(html, "var colZones", "true") : replaceVariable(html, "var staticZones", "true");
                        html = dynamicColor ? replaceVariable(html, "var percentColors", zones.toString()) : replaceVariable(html, "var zones", zones.toString());
                    }
                }
                // The localized strings are written after the gauge values.
                html = localizeTemplate(html);
            } else if (Integer.parseInt(widgetType) == 3) { // lamps
                // The number is wrapped in parseInt(...), so a missing value becomes
                // parseInt(null).
                html = replaceVariable(html, "var updateInterval", "parseInt(" + jsNumber(params.get("update_interval")) + ")");
                html = replaceVariable(html, "var fieldNumber", "parseInt(" + jsNumber(params.get("field")) + ")");
                if (params.containsKey("api_key")) {
                    html = replaceVariable(html, "var apiKey", jsString(params.get("api_key")));
                }
                html = replaceVariable(html, "var url", jsString(params.get("url")));
                html = replaceVariable(html, "var color", jsString("#" + params.get("color")));
                html = replaceVariable(html, "var condition", jsNumber(params.get("condition")));
                String val = params.get("value");
                // The value is parsed as a float and written back, so "5" becomes 5.0 and a
                // missing value 0.0.
                html = replaceVariable(html, "var value", String.valueOf(Float.valueOf(val != null ? val : "0")));
                String sections = params.get("regions");
                // Unlike gauge zones, every region is kept. Each one adds to three parallel arrays
                // in order, e.g. x,2,40,ff0000;x,1,10,00ff00 gives [2,1], [40,10] and
                // ["#ff0000","#00ff00"].
                if (sections != null && sections.split(";").length > 0) {
                    String[] sectionList = sections.split(";");
                    StringBuilder conditions = new StringBuilder(), values = new StringBuilder(), colors = new StringBuilder();
                    conditions.append("[");
                    values.append("[");
                    colors.append("[");
                    for (String section : sectionList) {
                        String[] sectionPart = section.split(",");
                        // conditions alone decides the separator, since all three builders grow
                        // together.
                        if (conditions.length() > 1) {
                            conditions.append(",");
                            values.append(",");
                            colors.append(",");
                        }
                        conditions.append(jsNumber(sectionPart[1]));
                        values.append(jsNumber(sectionPart[2]));
                        colors.append(jsString("#" + sectionPart[3]));
                    }
                    conditions.append("]");
                    values.append("]");
                    colors.append("]"); /* setup conditions, values and colors */
                    html = replaceVariable(html, "var moreConditions", conditions.toString());
                    html = replaceVariable(html, "var moreValues", values.toString());
                    html = replaceVariable(html, "var moreColors", colors.toString());
                }
                html = localizeTemplate(html);
            } else if(Integer.parseInt(widgetType) == 2) { // numbers
                html = replaceVariable(html, "var updateInterval", "parseInt(" + jsNumber(params.get("update_interval")) + ")");
                html = replaceVariable(html, "var fieldNumber", "parseInt(" + jsNumber(params.get("field")) + ")");
                if (params.containsKey("api_key")) {
                    html = replaceVariable(html, "var apiKey", jsString(params.get("api_key")));
                }
                html = replaceVariable(html, "var url", jsString(params.get("url")));
                // The units and round lines are replaced only when present.
                if(params.containsKey("units")) {
                    html = replaceVariable(html, "var units", jsString(params.get("units")));
                }
                if (params.containsKey("round")) {
                    html = replaceVariable(html, "var round", jsString(params.get("round")));
                }
                html = localizeTemplate(html);
            } else if(Integer.parseInt(widgetType) == 4) {
                // localizeTemplate runs first here, so its unavailable line is then overwritten
                // with cannot_load_data, since replaceVariable matches the already rewritten line
                // again.
                html = localizeTemplate(html);
                if (params.containsKey("api_key")) {
                    html = replaceVariable(html, "var apiKey", jsString(params.get("api_key")));
                }
                html = replaceVariable(html, "var url", jsString(params.get("url")));
                html = replaceVariable(html, "var unavailable", "\"" + getString(R.string.cannot_load_data) + "\"");
                html = replaceVariable(html, "var updateInterval", "parseInt(" + jsNumber(params.get("update_interval")) + ")");
            }
            // The asset base URL lets relative references in the template resolve against the
            // app's assets.
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        } else {
            /* build URL and load */
            String url = AppUtils.buildQueryUrl(widget.url, params);
            webView.loadUrl(url);
        }
    }

    /**
     * Uses a regex replaceAll of varId plus the rest of its line, since '.' stops at line breaks,
     * and rewrites every matching line to "varId= value;". E.g. var round = 2; with value "1" in
     * quotes becomes var round= "1";. varId is itself read as a regex, while quoteReplacement
     * keeps '$' and '\' in the value literal.
     */
    public final String replaceVariable(String html, String varId, String varVal) {
        return html.replaceAll(varId + ".*", Matcher.quoteReplacement(varId + "= " + varVal + ";"));
    }

    private static String jsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (char c : s.toCharArray()) {
            if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&'
                    || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Returns the trimmed text when Double.parseDouble accepts it, "null" for null and "NaN"
     * otherwise; e.g. " 42 " gives 42 and "abc" gives NaN.
     */
    private static String jsNumber(String value) {
        if (value == null) return "null";
        try {
            Double.parseDouble(value);
            return value.trim();
        } catch (NumberFormatException e) {
            return "NaN";
        }
    }

    /**
     * Fills the template's message and relative-time lines with localized strings in double
     * quotes; a line the template lacks is simply not matched.
     */
    public final String localizeTemplate(String html) {
        html = replaceVariable(html, "var unavailable", "\"" + getString(R.string.field_value_unavailable) + '\"');
        html = replaceVariable(html, "var invalid", "\"" + getString(R.string.field_value_invalid) + '\"');
        html = replaceVariable(html, "var now", "\"" + getString(R.string.now) + '\"');

        html = replaceVariable(html, "var minutes", "\"" + getString(R.string.minutes_ago) + '\"');
        html = replaceVariable(html, "var hours", "\"" + getString(R.string.hours_ago) + '\"');
        html = replaceVariable(html, "var days", "\"" + getString(R.string.days_ago) + '\"');
        return html;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (WidgetHeaderListener) context;
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.internal_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ends a load by clearing the refreshing indicator, then runs the widget update calls or, on a
     * main-frame error, shows the unavailable message.
     */
    public class WidgetWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The client is removed after the first finish or page error, so later navigations
            // and error pages do not call back here.
            view.setWebViewClient(null);
            refreshLayout.setRefreshing(false);

            // run the widget update functions after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // evaluateJavascript exists from KitKat on; older versions run the calls as
                    // javascript: URLs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript("setLampIndicatorWidget();", null);
                        webView.evaluateJavascript("setGaugeValue();", null);
                        webView.evaluateJavascript("setNumericDisplayWidget();", null);
                    } else {
                        webView.loadUrl("javascript:setLampIndicatorWidget();");
                        webView.loadUrl("javascript:setGaugeValue();");
                        webView.loadUrl("javascript:setNumericDisplayWidget();");
                    }
                }
            }, 500);
        }
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only a failed page is replaced; a failed subresource lets the page finish.
            if (!request.isForMainFrame()) return;
            view.setWebViewClient(null);
            refreshLayout.setRefreshing(false);
            webView.loadDataWithBaseURL("", "<center>" + getString(R.string.unavailable) + "</center>", "text/html", "UTF-8", "");
        }
    }
}
