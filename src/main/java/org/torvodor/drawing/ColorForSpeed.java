package org.torvodor.drawing;

/**
 * Class to calculate a color for a given speed. As default parameter green is assigned to
 * high speeds and red to low speeds
 *
 */

public class ColorForSpeed {

    /**
     * Download speed is divided by 4 before using the upload scale. For example, download 12 gets
     * the same full green as upload 3.
     */
    public int downloadColor(float dSpeed){

        //adjust download to upload:
        return uploadColor(dSpeed/4);
    }

    /**
     * Red and green are piecewise linear in speed, and blue is always 41. Just below 3, the middle
     * branch gives R = -87.33*3+383 ≈ 121 and G = 27.33*3+108 ≈ 190, matching the full-green top
     * branch.
     */
    public int uploadColor(float uSpeed){

        int R;
        int G;
        int B;

        //high speed  --> 3MBit and faster = Full Green
        if(uSpeed>=3) R=121;
        else if (uSpeed > 1.5) R= (int)(-87.333336f*uSpeed + 383f);
        else if (uSpeed > 0.75) R=(int)(41.333332f*uSpeed + 159f);
        else R=190;

        //high speed  --> 3MBit and faster = Full Green
        if(uSpeed>=3) G=190;
        else if (uSpeed > 1.5) G=(int)(27.333334f*uSpeed + 108f);
        else if (uSpeed > 0.75) G=(int)(68f*uSpeed - 5.5f);
        else G=46;

        //high speed  --> 3MBit and faster = Full Green
        if(uSpeed>=3) B=41;
        else if (uSpeed > 1.5) B=41;
        else if (uSpeed > 0.75) B=41;
        else B=41;

        //build color
        return getIntFromColor(R,G,B);
    }

    /**
     * Lower ping is better. Between 50 and 150, red rises as ping+55.5 while green stays at 210.
     * For example, ping 100 gives R=155, G=210.
     */
    public int pingColor(float ping){

        int R;
        int G;
        int B;

        //low ping --> below 50 = Full Green
        if(ping<50) R=121;
        else if (ping < 150) R= (int)(1.00f*ping + 55.5f);
        else if (ping < 300) R=(int)(205.5f - (205.5f - 190f)*(ping - 150f)/150f);
        else R=190;

        //low ping --> below 50 = Full Green
        if(ping<50) G=190;
        else if (ping < 150) G=(int)(0f*ping + 210.5f);
        else if (ping < 300) G=(int)(210.5f - (210.5f - 46f)*(ping - 150f)/150f);
        else G=46;

        //low ping --> below 50 = Full Green
        if(ping<50) B=41;
        else if (ping < 150) B=41;
        else if (ping < 300) B=41;
        else B=41;

        //build color
        return getIntFromColor(R,G,B);
    }

    private int getIntFromColor(int Red, int Green, int Blue){
        // Each channel keeps only its low 8 bits, so values outside 0..255 wrap instead of
        // clamping; for example, 256 becomes 0.
        Red = (Red << 16) & 0x00FF0000; //Shift red 16-bits and mask out other stuff
        Green = (Green << 8) & 0x0000FF00; //Shift Green 8-bits and mask out other stuff
        Blue = Blue & 0x000000FF; //Mask out anything not blue.

        // Packs an opaque ARGB int in the same layout as android.graphics.Color.
        return 0xFF000000 | Red | Green | Blue; //0xFF000000 for 100% Alpha. Bitwise OR everything together.
    }
}
