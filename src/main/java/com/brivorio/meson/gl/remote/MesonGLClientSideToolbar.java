/*
 * Keeps the rectangles of toolbar buttons and a dirty flag that says whether they, the enabled
 * state, the PDF mode or the page numbers have changed. Callers report where each toolbar image
 * was placed through setToolbarImageLocation, which maps it onto six slots: reset, move, turn, the
 * two halves of the zoom control, and measure. Any change sets statusChanged, and reading the
 * bounds arrays or page values clears it, so a caller checks isStatusChanged and then fetches what
 * it needs.
 */
package com.brivorio.meson.gl.remote;

public class MesonGLClientSideToolbar {

    private boolean pdfMode;
    private int currentPage;
    private int pageCount;
    /**
     * Names recognized as toolbar images; only indices 1, 3, 5, 7 and 9 carry bounds, while the
     * bar, the labels and the slider are recognized but not stored.
     */
    private String[] imageNames =                                                   {

            "Image.CtrlBar",
            "Image.Reset",
            "Image.Label_Reset",
            "Image.Move",
            "Image.Label_Move",
            "Image.Turn",
            "Image.Label_Turn",
            "Image.Zoom",
            "Image.Label_Zoom",
            "Image.Measure",
            "Image.Label_Measure",
            "Image.ZoomSlider",

    };

    private boolean enabled = false;
    /**
     * Dirty flag shared by every setter; it is cleared by the bounds and page getters and, while
     * the toolbar is disabled, by isStatusChanged.
     */
    private boolean statusChanged = false;

    /**
     * Parallel arrays indexed by slot: 0 reset, 1 move, 2 turn, 3 and 4 the zoom halves, 5
     * measure.
     */
    private float[] minXs = new float[6];
    private float[] maxXs = new float[6];
    private float[] minYs = new float[6];
    private float[] maxYs = new float[6];

    /**************************************************/

    public boolean isPDFToolbar() {

        return pdfMode;

    }

    /**************************************************/

    public boolean isToolbarImage(String imageName) {

        for (int i = 0; i < imageNames.length; i++) {
            if (imageName.equals(imageNames[i]))
                return true;
        }

        return false;

    }

    /**************************************************/

    public void setToolbarImageLocation(String imageName, float minX, float maxX,
                                        float minY, float maxY)                         {

        // Names other than the five buttons are ignored and leave the stored bounds unchanged.
        if (imageName.equals(imageNames[1]))    // reset
        {

            setSlotBounds(0, minX, maxX, minY, maxY);

        }
        else if (imageName.equals(imageNames[3]))   // move
        {

            setSlotBounds(1, minX, maxX, minY, maxY);

        }
        else if (imageName.equals(imageNames[5]))    // turn
        {

            setSlotBounds(2, minX, maxX, minY, maxY);

        }
        else if (imageName.equals(imageNames[9]))   // measure
        {

            setSlotBounds(5, minX, maxX, minY, maxY);

        }
        else if (imageName.equals(imageNames[7]))   // zoom
        {

            float w = maxX - minX;
            float h = maxY - minY;

            // The zoom image is split in two along its longer side, one half each for slots 3 and
            // 4, and changes are detected against slot 3 only. Vertical example: minY 0 and maxY
            // 100 give slot 3 the range 0 to 50 and slot 4 the range 50 to 100.
            if (w < h)
            {
                // vertical

                if (minX != minXs[3])
                    statusChanged = true;
                if (maxX != maxXs[3])
                    statusChanged = true;
                if (minY != minYs[3])
                    statusChanged = true;

                minXs[3] = minX;
                maxXs[3] = maxX;
                minYs[3] = minY;
                maxYs[3] = minY + h / 2;

                minXs[4] = minX;
                maxXs[4] = maxX;
                minYs[4] = minY + h / 2;
                maxYs[4] = maxY;

            }
            else
            {
                // horizontal

                if (minX + w / 2 != minXs[3])
                    statusChanged = true;
                if (minY != minYs[3])
                    statusChanged = true;
                if (maxY != maxYs[3])
                    statusChanged = true;

                // Horizontal: slot 3 is the right half and slot 4 the left; with minX 0 and maxX
                // 80, slot 3 spans 40 to 80 and slot 4 spans 0 to 40.
                minXs[3] = minX + w / 2;
                maxXs[3] = maxX;
                minYs[3] = minY;
                maxYs[3] = maxY;

                minXs[4] = minX;
                maxXs[4] = minX + w / 2;
                minYs[4] = minY;
                maxYs[4] = maxY;

            }

        }

    }

    /**************************************************/

    private void setSlotBounds(int slot, float minX, float maxX, float minY, float maxY)
    {
        // Any differing edge marks a change, and the new bounds are stored either way.
        if (minX != minXs[slot])
            statusChanged = true;
        if (maxX != maxXs[slot])
            statusChanged = true;
        if (minY != minYs[slot])
            statusChanged = true;
        if (maxY != maxYs[slot])
            statusChanged = true;

        minXs[slot] = minX;
        maxXs[slot] = maxX;
        minYs[slot] = minY;
        maxYs[slot] = maxY;
    }

    /**************************************************/

    public void setStatus(boolean enabled) {

        // Leaving PDF mode counts as a change even when enabled stays the same.
        if (enabled != this.enabled || pdfMode) {

            statusChanged = true;
            pdfMode = false;

        }

        this.enabled = enabled;

    }

    /**************************************************/

    public void setStatusPDF(boolean enabled) {

        // Entering PDF mode likewise counts as a change whatever enabled was.
        if (enabled != this.enabled || !pdfMode) {

            statusChanged = true;
            pdfMode = true;

        }

        this.enabled = enabled;

    }

    /**************************************************/

    public void setStatusChanged() {

        statusChanged = true;

    }

    /**************************************************/

    public boolean isStatusChanged() {

        boolean res = statusChanged;

        // While disabled, the flag is reported once and then cleared, so a change made while
        // hidden is not reported after re-enabling unless another change or setStatusChanged
        // follows.
        if (!enabled)   // reset tool bar images until we find some again
            statusChanged = false; // wait until toolbar is again enabled

        return res;

    }

    /**************************************************/

    public boolean isEnabled() {

        return enabled;

    }

    /**************************************************/

    public float[] getMinX() {

        // Returns the live array, so the caller sees later updates; fetching it counts as
        // consuming the change.
        statusChanged = false;

        return minXs;

    }

    /**************************************************/

    public float[] getMinY() {

        statusChanged = false;

        return minYs;

    }

    /**************************************************/

    public float[] getMaxX() {

        statusChanged = false;

        return maxXs;

    }

    /**************************************************/

    public float[] getMaxY() {

        statusChanged = false;

        return maxYs;

    }

    /**************************************************/

    public void setPage(int currentPage, int pageCount) {

        // A change in either the current page or the page count sets the flag.
        if (this.currentPage != currentPage)
            statusChanged = true;

        if (this.pageCount != pageCount)
            statusChanged = true;

        this.currentPage = currentPage;
        this.pageCount = pageCount;

    }

    /**************************************************/

    public int getCurrentPage() {

        // Like the bounds getters, reading a page value clears the flag.
        statusChanged = false;

        return currentPage;

    }

    /**************************************************/

    public int getPageCount() {

        statusChanged = false;

        return pageCount;

    }

    /**************************************************/

}
