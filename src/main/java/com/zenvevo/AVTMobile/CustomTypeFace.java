/*
 * Loads twelve font files from the app's assets once, in the constructor, into a 12-slot array and
 * hands them out by enum constant. Each enum constant carries its own array index, so lookup is a
 * direct index. A font that fails to load is reported and replaced by the default typeface, so
 * every slot holds a typeface.
 */
package com.zenvevo.AVTMobile;

import android.content.Context;
import android.graphics.Typeface;

import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;

public class CustomTypeFace {
	private static final String CLASS_NAME = "CustomTypeFace";
	
	private final Context context;
	private final Typeface[] typefaces;

	/**
	 * Indices 4, 5 and 10 have no constants. A new constant needs a value from 0 to 11 and a
	 * matching load in the constructor, or lookups return null.
	 */
	public enum AVTTypeFace {

		ROBOTO_REGULAR(0), ROBOTO_LIGHT(1), ROBOTO_BOLD(2), ROBOTO_BLACK(3),
		ROBOTO_ITALIC(6), ROBOTO_MEDIUM(7),
		SEGOE_PRINT(8), SEGOE_PRINT_BOLD(9),
		TAHOMA(11);

		private final int value;

		AVTTypeFace(int value) {
			this.value = value;
		}

		int getValue() {
			return value;
		}
	}

	public CustomTypeFace(Context context){
		this.context = context;
		// Twelve slots cover indices 0 to 11. TAHOMA, at 11, is the highest.
		this.typefaces = new Typeface[12];
		this.typefaces[AVTTypeFace.ROBOTO_REGULAR.getValue()] = this.typefaceFromAssets("fonts/my_roboto_regular.ttf");
        this.typefaces[AVTTypeFace.ROBOTO_LIGHT.getValue()] = this.typefaceFromAssets("fonts/roboto_light.ttf");
        this.typefaces[AVTTypeFace.ROBOTO_BOLD.getValue()] = this.typefaceFromAssets("fonts/roboto_bold.ttf");
        this.typefaces[AVTTypeFace.ROBOTO_BLACK.getValue()] = this.typefaceFromAssets("fonts/roboto_black.ttf");
        // Slots 4, 5 and 10 are loaded but have no enum constant
        this.typefaces[4] = this.typefaceFromAssets("fonts/roboto_condensed.ttf");
        this.typefaces[5] = this.typefaceFromAssets("fonts/robotocondensed_bold.ttf");
        this.typefaces[AVTTypeFace.ROBOTO_ITALIC.getValue()] = this.typefaceFromAssets("fonts/roboto_italic.ttf");
        this.typefaces[AVTTypeFace.ROBOTO_MEDIUM.getValue()] = this.typefaceFromAssets("fonts/my_roboto_medium.ttf");
        this.typefaces[AVTTypeFace.SEGOE_PRINT.getValue()] = this.typefaceFromAssets("fonts/segoe_print.ttf");
        this.typefaces[AVTTypeFace.SEGOE_PRINT_BOLD.getValue()] = this.typefaceFromAssets("fonts/segoe_print_bold.ttf");
        this.typefaces[10] = this.typefaceFromAssets("fonts/roboto-lightItalic.ttf");
        this.typefaces[AVTTypeFace.TAHOMA.getValue()] = this.typefaceFromAssets("fonts/tahoma.ttf");
	}

	private Typeface typefaceFromAssets(String path){
		// Starting from DEFAULT means a missing or unreadable asset still yields a usable typeface
		// after the exception is reported.
		Typeface typeFace = Typeface.DEFAULT;
		try{
			typeFace = Typeface.createFromAsset(this.context.getAssets(), path);
		} catch (Exception e) {
			trackException(e);
		}
		return typeFace;
	}

	/**
	 * For example, TAHOMA has value 11 and returns the typeface loaded from fonts/tahoma.ttf.
	 */
	public Typeface getTypeFace(AVTTypeFace typeFace){
		return this.typefaces[typeFace.getValue()];
	}

	private static void trackException(Throwable tr){
		AvtGoogleAnalitics.trackException(tr, CLASS_NAME);
	}
}
