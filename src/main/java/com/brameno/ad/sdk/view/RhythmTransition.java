package com.brameno.ad.sdk.view;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Holder for the built-in transition animations.
 * This defines the set of public enumerators for built-in transition animations.
 */
public final class RhythmTransition {

	/*
	 * transition values  
	 */
	public static final class Transition {

		/** No Animation */
		public static final int none = 2;

		/** Animate a crossing fading between the two views */
		public static final int fade = 7;

		/** Slides the new view in from the top while the old view drops down from view. */
		public static final int slideDown = 4;

		/** Slides the new view in from the right while the old view slides off to the left. */
		public static final int slideLeft = 5;

		/** Slides the new view in from the left while the old view slides off to the right. */
		public static final int slideRight = 6;

		/** Slides the new view in from the bottom while the old view slides off to the top. */
		public static final int slideUp = 3;

		/** Default system action if any*/
		public static final int system = 1;

		/** All transition values in declaration order */
		private static final int[] VALUES = {system, none, slideUp, slideDown, slideLeft, slideRight, fade};
		
		/**
		 * Only static members are used, so no instances are needed.
		 */
		protected Transition(){}

		/**
		 * Returns the animation for the incoming view, or null if the transition has none.
		 */
		public static Animation getEntryAnimation(int transitionType){
			Animation anim = null;
			// none, system and any unknown value return null, and callers must handle that case.
			switch (transitionType) {
			case slideUp:
				// The values are fromX, toX, fromY, toY as fractions of the parent's size. Here
				// the view starts one parent height below and ends in place.
				anim = new  TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 1.0f,Animation.RELATIVE_TO_PARENT, 0.0f);
				break;
			case slideDown:
				// Starts one parent height above and moves down into place.
				anim = new  TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, -1.0f,Animation.RELATIVE_TO_PARENT, 0.0f);
				break;
			case slideLeft:
				// Starts one parent width to the right and moves left into place.
				anim = new  TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f);
				break;
			case slideRight:
				// Starts one parent width to the left and moves right into place.
				anim = new  TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f);
				break;
			case fade:
				// The view fades in from transparent to opaque, the mirror of the exit fade.
				anim = new AlphaAnimation(0.0f, 1.0f);
				break;
			}
			return anim;
		}

		/**
		 * Returns the animation for the outgoing view, or null if the transition has none.
		 */
		public static Animation getExitAnimation(int transitionType){
			Animation anim = null;
			// Each exit is the reverse of its entry, so the old view leaves in the same direction
			// the new one arrives from.
			switch (transitionType) {
			case slideUp:
				// Moves from in place to one parent height above, going up with the incoming view.
				anim = new  TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, -1.0f);
				break;
			case slideDown:
				// Moves down by one parent height as the new view comes in from the top.
				anim = new  TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 1.0f);
				break;
			case slideLeft:
				// Moves one parent width to the left as the new view enters from the right.
				anim = new  TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, -1.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f);
				break;
			case slideRight:
				// Moves one parent width to the right as the new view enters from the left.
				anim = new  TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 1.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f);
				break;
			case fade:
				anim = new AlphaAnimation(1.0f, 0.0f);
			break;
			}
			return anim;
		}

		/** Returns a copy of all transition values. */
		public static int[] values(){
			// A clone is returned so callers cannot change the shared array.
			return VALUES.clone();
		}

	}

}
