/*
 * Holds one comma-separated record of four text parts and writes it back with the two middle parts
 * tidied as numbers.
 */
package app.chart;

public class ChartEntry {
    public String label;
    public String xValue;
    public String yValue;
    public String extra;

    public ChartEntry(String text) {
        String[] parts = text.split(",");
        // Text with any other part count, e.g. "a,1,2", leaves all four fields null.
        if (parts.length != 4) {
            return;
        }
        this.label = parts[0];
        this.xValue = parts[1];
        this.yValue = parts[2];
        this.extra = parts[3];
    }

    public ChartEntry(String label, String xValue, String yValue, String extra) {
        this.label = label;
        this.xValue = xValue;
        this.yValue = yValue;
        this.extra = extra;
    }

    @Override
    public String toString() {
        String toText;
        String fromText;
        float from = Float.parseFloat(xValue);
        float to = Float.parseFloat(yValue);
        // String.valueOf(3.0f) is "3.0", trimmed to "3"; -0.0 becomes "-0" and then "0"; 2.5 stays
        // "2.5". Both middle parts must parse as floats, or toString throws.
        fromText = String.valueOf(from).replaceAll("\\.0$", "");
        fromText = fromText.replaceAll("^-0$", "0");
        toText = String.valueOf(to).replaceAll("\\.0$", "");
        toText = toText.replaceAll("^-0$", "0");
        return new StringBuilder().append(label).append(",").append(fromText).append(",")
                .append(toText).append(",").append(extra).toString();
    }
}
