/*
 * Maps speeds and ping times to opaque RGB colours, sliding from a high-red, low-green colour for
 * poor values to a low-red, high-green one for good values, with dark grey for negatives.
 */
package org.torvodor.speedtest;

public class SpeedColors {

	public int downloadSpeedColor( double downloadSpeed) {
		// Download uses the upload scale at half speed, so a download of 4 gets the colour of an
		// upload of 2.
		return uploadSpeedColor(downloadSpeed / 2);

	}

	public int uploadSpeedColor(double uploadSpeed) {
		int blue = 41;
		int red = 190;
		int green = 190;

		if (uploadSpeed < 0) {
			red = 40;
			green = 40;
			blue = 40;
		} else if (uploadSpeed <= 1 || Double.isNaN(uploadSpeed)) {
			red = 190;
			green = 46;
		} else if (uploadSpeed <= 3) {
			// The channels stay close at the bounds: at 1 this gives red 190 and green 45, at 3
			// red 252 and green 147, and the next branch starts at 254 and 147.
			red = (int) (1.0 * (159 + 31 * uploadSpeed));
			green = (int) (float) (51 * uploadSpeed - 5.5);

		} else if (uploadSpeed < 6) {
			red = (int) (383 - 43 * uploadSpeed);
			green = (int) (108 + 13 * uploadSpeed);

		} else {
			red = 121;
			green = 190;

		}

		return toColor(red, green, blue);
	}

	public int pingColor(double pingTime) {

		int blue = 41;
		int red = 190;
		int green = 190;

		if (pingTime < 0) {
			red = 40;
			green = 40;
			blue = 40;
		} else if (pingTime < 50) {
			red = 121;
			green = 190;
		} else if (pingTime < 150) {
			// From 50 to 150 green stays at 210 and red rises from 105 to about 205; NaN falls
			// through to the last branch.
			red = (int) (float) (1 * pingTime + 55.5);
			green = (int) (float) (0 * pingTime + 210.5);
		} else if (pingTime < 300) {
			red = (int) (float) (220 - pingTime / 10);
			green = (int) (float) (374 - pingTime * 164 / 150);
		} else {
			red = 190;
			green = 46;
		}

		return toColor(red, green, blue);
	}

	// Packs the channels into an opaque ARGB color
	private int toColor(int red, int green, int blue) {
		// Shifts bind tighter than &, and & tighter than |, so each channel is masked to eight
		// bits and alpha is 0xff; 121, 190, 41 packs to 0xFF79BE29.
		return red << 16 & 0xff0000 | 0xff000000 | green << 8 & 0xff00 | blue & 0xff;
	}
}
