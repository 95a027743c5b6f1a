/*
 * Abstract base for chart definitions that holds the appearance settings shared by every chart
 * type: axis and title visibility, labels, colours, fonts, tick-label visibility and axis margins.
 * Settings round-trip through a JSONObject: the JSON constructor reads the same keys that
 * toJSON(JSONObject) writes, so a saved graph reloads with the same look. Subclasses provide
 * getChart and the no-argument toJSON, and pass a built JFreeChart to decorate to apply these
 * settings. The negative-margin convention is shared by serialization and decorate.
 */
package zeyt.layout.chart;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.ui.RectangleInsets;
import org.json.JSONObject;

import zeyt.layout.ZLColor;
import zeyt.layout.ZLFont;

/**
 * Field initialisers are the defaults for the no-argument constructor and for any optional key
 * missing from the JSON.
 */
public abstract class Graph
{

    // /////////////////////////////////////////////
    // /// X 轴データラベルの回転 /////////////////
    // /////////////////////////////////////////////
    public static final int CATEGORY_LABEL_POSITION_STANDARD = 1;
    public static final int CATEGORY_LABEL_POSITION_UP_90 = 2;
    public static final int CATEGORY_LABEL_POSITION_DOWN_90 = 3;
    public static final int CATEGORY_LABEL_POSITION_UP_45 = 4;
    public static final int CATEGORY_LABEL_POSITION_DOWN_45 = 5;
    /**
     * Starts at STANDARD. The setter stores any int as given, including values outside the five
     * constants.
     */
    protected int categoryLabelPosition = CATEGORY_LABEL_POSITION_STANDARD;

    public int getCategoryLabelPosition()
    {
        return categoryLabelPosition;
    }

    public void setCategoryLabelPosition(int categoryLabelPosition)
    {
        this.categoryLabelPosition = categoryLabelPosition;
    }

    protected boolean showYAxis = true;
    protected boolean showXAxis = true;
    protected boolean showTitle = true;
    protected boolean showLegend = false;

    protected String title = "";
    protected String axisLabelX = "";
    protected String axisLabelY = "";

    /**
     * Either colour may be null: toJSON and decorate both skip a null colour, and the chart keeps
     * its own background paint.
     */
    protected ZLColor charBGColor = ZLColor.WHITE;
    protected ZLColor plotAreadBGColor = ZLColor.WHITE;
    /**
     * Besides colouring grid lines, a non-null value here is one of the conditions for decorate's
     * whole CategoryPlot block, which includes fonts, tick labels and margins.
     */
    protected ZLColor gridLineColor = new ZLColor(200, 200, 200);
    protected ZLFont titleFont = new ZLFont(9, ZLColor.BLACK, 2, true, false);
    protected ZLFont axisLabelFont = new ZLFont(9, ZLColor.BLACK, 2, false, false);
    // A negative margin means "not set": it is neither serialized nor applied to the axis
    protected double upperMarginY = 0.1;
    protected double lowerMarginY = -1;
    protected double upperMarginX = -1;
    protected double lowerMarginX = -1;

    protected boolean tickLabelVisibleAxisX = true;
    protected boolean tickLabelVisibleAxisY = true;

    public Graph()
    {

    }

    /**
     * Flags, title and axis labels are read with getBoolean and getString, which throw
     * JSONException when a key is absent, so those keys are required. Colours, fonts and margins
     * are optional and keep their defaults. For example, JSON without "lowerMarginY" leaves it at
     * -1.
     */
    public Graph(JSONObject obj)
    {
        showYAxis = obj.getBoolean("showYAxis");
        showXAxis = obj.getBoolean("showXAxis");
        showTitle = obj.getBoolean("showTitle");
        showLegend = obj.getBoolean("showLegend");

        title = obj.getString("title");
        axisLabelX = obj.getString("axisLabelX");
        axisLabelY = obj.getString("axisLabelY");

        if (obj.has("charBGColor"))
        {
            charBGColor = new ZLColor(obj.getJSONObject("charBGColor"));
        }

        if (obj.has("plotAreadBGColor"))
        {
            plotAreadBGColor = new ZLColor(obj.getJSONObject("plotAreadBGColor"));
        }

        if (obj.has("gridLineColor"))
        {
            gridLineColor = new ZLColor(obj.getJSONObject("gridLineColor"));
        }

        if (obj.has("titleFont"))
        {
            titleFont = new ZLFont(obj.getJSONObject("titleFont"));
        }

        if (obj.has("axisLabelFont"))
        {
            axisLabelFont = new ZLFont(obj.getJSONObject("axisLabelFont"));
        }

        // These two keys are also required.
        tickLabelVisibleAxisX = obj.getBoolean("tickLabelVisibleAxisX");
        tickLabelVisibleAxisY = obj.getBoolean("tickLabelVisibleAxisY");

        // A negative value stored here is read back as-is, but toJSON would not write it again.
        if (obj.has("upperMarginY"))
        {
            upperMarginY = obj.getDouble("upperMarginY");
        }

        if (obj.has("lowerMarginY"))
        {
            lowerMarginY = obj.getDouble("lowerMarginY");
        }

        if (obj.has("upperMarginX"))
        {
            upperMarginX = obj.getDouble("upperMarginX");
        }

        if (obj.has("lowerMarginX"))
        {
            lowerMarginX = obj.getDouble("lowerMarginX");
        }

    }

    /**
     * Fills the caller's object and returns it, so a subclass can add its own keys to the same
     * object. Null colours or fonts are left out, so on reload the default returns instead of
     * null. For example, setCharBGColor(null), save and reload gives ZLColor.WHITE.
     */
    public JSONObject toJSON(JSONObject ret)
    {
        ret.put("showYAxis", showYAxis);
        ret.put("showXAxis", showXAxis);
        ret.put("showTitle", showTitle);
        ret.put("showLegend", showLegend);

        ret.put("title", title);
        ret.put("axisLabelX", axisLabelX);
        ret.put("axisLabelY", axisLabelY);

        if (charBGColor != null)
        {
            ret.put("charBGColor", charBGColor.toJSON());
        }

        if (plotAreadBGColor != null)
        {
            ret.put("plotAreadBGColor", plotAreadBGColor.toJSON());
        }

        if (gridLineColor != null)
        {
            ret.put("gridLineColor", gridLineColor.toJSON());
        }

        if (titleFont != null)
        {
            ret.put("titleFont", titleFont.toJSON());
        }

        if (axisLabelFont != null)
        {
            ret.put("axisLabelFont", axisLabelFont.toJSON());
        }

        ret.put("tickLabelVisibleAxisX", tickLabelVisibleAxisX);
        ret.put("tickLabelVisibleAxisY", tickLabelVisibleAxisY);

        // Zero counts as set and is written. Only negative values are omitted, for example -1.
        if (upperMarginY >= 0)
        {
            ret.put("upperMarginY", upperMarginY);
        }

        if (lowerMarginY >= 0)
        {
            ret.put("lowerMarginY", lowerMarginY);
        }

        if (upperMarginX >= 0)
        {
            ret.put("upperMarginX", upperMarginX);
        }

        if (lowerMarginX >= 0)
        {
            ret.put("lowerMarginX", lowerMarginX);
        }

        return ret;
    }

    /**
     * Subclasses build the complete JSON for their chart type, typically by delegating the shared
     * keys to toJSON(JSONObject).
     */
    public abstract JSONObject toJSON();

    public ZLColor getCharBGColor()
    {
        return charBGColor;
    }

    public void setCharBGColor(ZLColor charBGColor)
    {
        this.charBGColor = charBGColor;
    }

    public ZLColor getPlotAreadBGColor()
    {
        return plotAreadBGColor;
    }

    public void setPlotAreadBGColor(ZLColor plotAreadBGColor)
    {
        this.plotAreadBGColor = plotAreadBGColor;
    }

    public boolean isShowYAxis()
    {
        return showYAxis;
    }

    public void setShowYAxis(boolean showYAxis)
    {
        this.showYAxis = showYAxis;
    }

    public boolean isShowXAxis()
    {
        return showXAxis;
    }

    public void setShowXAxis(boolean showXAxis)
    {
        this.showXAxis = showXAxis;
    }

    public boolean isShowTitle()
    {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle)
    {
        this.showTitle = showTitle;
    }

    public boolean isShowLegend()
    {
        return showLegend;
    }

    public void setShowLegend(boolean showLegend)
    {
        this.showLegend = showLegend;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getAxisLabelX()
    {
        return axisLabelX;
    }

    public void setAxisLabelX(String axisLabelX)
    {
        this.axisLabelX = axisLabelX;
    }

    public String getAxisLabelY()
    {
        return axisLabelY;
    }

    public void setAxisLabelY(String axisLabelY)
    {
        this.axisLabelY = axisLabelY;
    }

    public ZLColor getGridLineColor()
    {
        return gridLineColor;
    }

    public void setGridLineColor(ZLColor gridLineColor)
    {
        this.gridLineColor = gridLineColor;
    }

    public ZLFont getTitleFont()
    {
        return titleFont;
    }

    public void setTitleFont(ZLFont titleFont)
    {
        this.titleFont = titleFont;
    }

    public ZLFont getAxisLabelFont()
    {
        return axisLabelFont;
    }

    public void setAxisLabelFont(ZLFont axisLabelFont)
    {
        this.axisLabelFont = axisLabelFont;
    }

    public boolean isTickLabelVisibleAxisX()
    {
        return tickLabelVisibleAxisX;
    }

    public void setTickLabelVisibleAxisX(boolean tickLabelVisibleAxisX)
    {
        this.tickLabelVisibleAxisX = tickLabelVisibleAxisX;
    }

    public boolean isTickLabelVisibleAxisY()
    {
        return tickLabelVisibleAxisY;
    }

    public void setTickLabelVisibleAxisY(boolean tickLabelVisibleAxisY)
    {
        this.tickLabelVisibleAxisY = tickLabelVisibleAxisY;
    }

    /**
     * Applies the stored settings to a chart that has already been built. The order matters: the
     * title is cleared first, so the title-font step at the end finds no title and skips it.
     */
    protected void decorate(JFreeChart chart)
    {

        // Only hiding is handled here. Passing null to JFreeChart's setTitle removes the title
        // object, so getTitle returns null below.
        if (!isShowTitle())
        {
            chart.setTitle((String) null);
        }

        if (charBGColor != null)
        {
            chart.setBackgroundPaint(charBGColor.getAWTColor());
        }

        if (plotAreadBGColor != null)
        {
            chart.getPlot().setBackgroundPaint(plotAreadBGColor.getAWTColor());
        }

        // Grid, fonts, tick visibility and margins apply only to category plots and only when
        // gridLineColor is non-null. Any other plot gets just the background paints.
        if ((gridLineColor != null) && (chart.getPlot() instanceof CategoryPlot))
        {
            CategoryPlot p = (CategoryPlot) chart.getPlot();

            p.setRangeGridlinePaint(gridLineColor.getAWTColor());
            // Zero insets place the axes directly against the plot area, with no gap.
            p.setAxisOffset(new RectangleInsets(0, 0, 0, 0));

            // axisLabelFont is dereferenced here and for the legend, so it must be non-null
            // whenever these steps run.
            p.getDomainAxis().setLabelFont(axisLabelFont.getFont(1.1));
            p.getRangeAxis().setLabelFont(axisLabelFont.getFont(1.1));

            p.getDomainAxis().setTickLabelFont(axisLabelFont.getFont(1.1));
            p.getRangeAxis().setTickLabelFont(axisLabelFont.getFont(1.1));

            // The X settings map to the domain (category) axis and the Y settings to the range
            // (value) axis.
            p.getDomainAxis().setTickLabelsVisible(tickLabelVisibleAxisX);
            p.getRangeAxis().setTickLabelsVisible(tickLabelVisibleAxisY);

            // JFreeChart margins are fractions of the axis length. With data from 0 to 200 and an
            // upper margin of 0.1, the range axis extends to about 220.
            if (upperMarginY >= 0)
            {
                p.getRangeAxis().setUpperMargin(upperMarginY);
            }

            if (lowerMarginY >= 0)
            {
                p.getRangeAxis().setLowerMargin(lowerMarginY);
            }

            if (upperMarginX >= 0)
            {
                p.getDomainAxis().setUpperMargin(upperMarginX);
            }

            if (lowerMarginX >= 0)
            {
                p.getDomainAxis().setLowerMargin(lowerMarginX);
            }

        }

        // Whether a legend exists depends on how the subclass created the chart; showLegend is not
        // consulted here. This only sets the legend font.
        if (chart.getLegend() != null)
        {
            chart.getLegend().setItemFont(axisLabelFont.getFont(1.1));
        }

        if (chart.getTitle() != null)
        {
            chart.getTitle().setFont(titleFont.getFont(1.1));
        }

        // Turns on anti-aliasing for the whole chart, so lines and text render smoothed.
        chart.setAntiAlias(true);
    }

    /**
     * Subclasses build the JFreeChart from their data and this object's settings.
     */
    public abstract JFreeChart getChart();

    public double getUpperMarginY()
    {
        return upperMarginY;
    }

    /**
     * A negative argument unsets the margin: it is then neither serialized nor applied by
     * decorate.
     */
    public void setUpperMarginY(double upperMarginY)
    {
        this.upperMarginY = upperMarginY;
    }

    public double getLowerMarginY()
    {
        return lowerMarginY;
    }

    public void setLowerMarginY(double lowerMarginY)
    {
        this.lowerMarginY = lowerMarginY;
    }

    public double getUpperMarginX()
    {
        return upperMarginX;
    }

    public void setUpperMarginX(double upperMarginX)
    {
        this.upperMarginX = upperMarginX;
    }

    public double getLowerMarginX()
    {
        return lowerMarginX;
    }

    public void setLowerMarginX(double lowerMarginX)
    {
        this.lowerMarginX = lowerMarginX;
    }

}
