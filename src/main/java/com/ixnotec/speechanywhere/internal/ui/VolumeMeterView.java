/*
 * Draws a horizontal meter of ten segments and lights part of it in a colour chosen by the audio
 * quality. The constructor builds one table row of segment boxes. Each box holds a grey, a green,
 * a yellow and a red image, and the images are kept in four public arrays indexed by segment
 * position. setLevel first turns every box back to grey and then shows the coloured image in the
 * lowest level/10 boxes. setSegmentIds gives each image its own resource id, so other code can
 * also find a segment by id.
 */
package com.ixnotec.speechanywhere.internal.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.ixnotec.speechanywhere.internal.SDKResources;
import com.ixnotec.speechanywhere.internal.core.AudioQuality;

public class VolumeMeterView extends TableLayout
{
	/**
	 * Index 0 is the leftmost segment. The four arrays have the same length and hold one image per
	 * segment.
	 */
	public ImageView[] greyButtons;
	public ImageView[] greenButtons;
	public ImageView[] yellowButtons;
	public ImageView[] redButtons;

/*
 *  The segments are stored in ascending order (from 0 to 9). This is convenient
 *  for doing computations, and is also the order in which they are added to the row
 */
	public VolumeMeterView(Context context, double scale, int buttonSize)
	{
		super(context);
		// Columns keep their natural width instead of stretching to fill the table.
		setStretchAllColumns(false);

		// horizontal padding around each segment
		int SPACE_BETWEEN_METERS = 1;
		// setLevel and setSegmentIds both index exactly 0 to 9, so changing this count means
		// changing them as well.
		final int VOLUMEMETER_NUMSEGMENTS = 10;
		setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		TableRow tlRow = new TableRow(context);
		tlRow.setVerticalGravity(Gravity.CENTER);
		tlRow.setHorizontalGravity(Gravity.CENTER);

		// Meter segments
		greyButtons = new ImageView[VOLUMEMETER_NUMSEGMENTS];
		greenButtons = new ImageView[VOLUMEMETER_NUMSEGMENTS];
		yellowButtons = new ImageView[VOLUMEMETER_NUMSEGMENTS];
		redButtons = new ImageView[VOLUMEMETER_NUMSEGMENTS];

		// i runs from 0 to 9 and each box is inserted at index i, so the left-to-right order on
		// screen matches the array order.
		for (int i = 0; i <= VOLUMEMETER_NUMSEGMENTS - 1; i++)
		{
			//place the button and other garnish in this relative layout
			RelativeLayout segmentBox = new RelativeLayout(context);

			// All four drawables are loaded again on every pass. Each cast to BitmapDrawable
			// throws ClassCastException if that resource is not a bitmap.
			BitmapDrawable grey = (BitmapDrawable)context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_volumesegment);
			BitmapDrawable green = (BitmapDrawable)context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_volumesegment_green);
			BitmapDrawable yellow = (BitmapDrawable)context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_volumesegment_yellow);
			BitmapDrawable red = (BitmapDrawable)context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_volumesegment_red);

			// The box size is the grey bitmap's intrinsic size times scale, truncated to an int: a
			// 20 by 30 bitmap at scale 1.5 gives a 30 by 45 box. All four colours use this same
			// box size, so the layers of one segment are sized alike.
			int VOLUME_METER_BOX_WIDTH = (int)(scale * grey.getIntrinsicWidth());
			int VOLUME_METER_BOX_HEIGHT = (int)(scale * grey.getIntrinsicHeight());

			// grey
			greyButtons[i] = new ImageView(context);
			greyButtons[i].setImageDrawable(grey);
			// Each layer gets 1 pixel of padding on its left and right and none on top or bottom.
			greyButtons[i].setPadding(SPACE_BETWEEN_METERS, 0, SPACE_BETWEEN_METERS, 0);
			// wrapCentered receives the box width and height and buttonSize. The layers are added
			// grey, green, yellow, red, and in a RelativeLayout later children are drawn over
			// earlier ones.
			segmentBox.addView(SpeechKeyboardView.wrapCentered(context, greyButtons[i], VOLUME_METER_BOX_WIDTH, VOLUME_METER_BOX_HEIGHT, VOLUME_METER_BOX_WIDTH, buttonSize));

			// green
			greenButtons[i] = new ImageView(context);
			greenButtons[i].setImageDrawable(green);
			greenButtons[i].setPadding(SPACE_BETWEEN_METERS, 0, SPACE_BETWEEN_METERS, 0);
			segmentBox.addView(SpeechKeyboardView.wrapCentered(context, greenButtons[i], VOLUME_METER_BOX_WIDTH, VOLUME_METER_BOX_HEIGHT, VOLUME_METER_BOX_WIDTH, buttonSize));

			// yellow
			yellowButtons[i] = new ImageView(context);
			yellowButtons[i].setImageDrawable(yellow);
			yellowButtons[i].setPadding(SPACE_BETWEEN_METERS, 0, SPACE_BETWEEN_METERS, 0);
			segmentBox.addView(SpeechKeyboardView.wrapCentered(context, yellowButtons[i], VOLUME_METER_BOX_WIDTH, VOLUME_METER_BOX_HEIGHT, VOLUME_METER_BOX_WIDTH, buttonSize));

			// red
			redButtons[i] = new ImageView(context);
			redButtons[i].setImageDrawable(red);
			redButtons[i].setPadding(SPACE_BETWEEN_METERS, 0, SPACE_BETWEEN_METERS, 0);
			segmentBox.addView(SpeechKeyboardView.wrapCentered(context, redButtons[i], VOLUME_METER_BOX_WIDTH, VOLUME_METER_BOX_HEIGHT, VOLUME_METER_BOX_WIDTH, buttonSize));

			// Each segment box becomes one cell of the single row.
			tlRow.addView(segmentBox, i);
		}

		// Ids are assigned only after the loop, since setSegmentIds touches every slot of all four
		// arrays.
		setSegmentIds(context);

		// The row is the only child this table gets.
		addView(tlRow);
	}

	/**
	 * Each image gets a resource id from SDKResources named after its segment index and colour, so
	 * forty views get forty ids, one per array slot.
	 */
	private void setSegmentIds(Context context) {
		// Set the Id for all of the buttons
		greyButtons[0].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_0_grey);
		greyButtons[1].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_1_grey);
		greyButtons[2].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_2_grey);
		greyButtons[3].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_3_grey);
		greyButtons[4].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_4_grey);
		greyButtons[5].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_5_grey);
		greyButtons[6].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_6_grey);
		greyButtons[7].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_7_grey);
		greyButtons[8].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_8_grey);
		greyButtons[9].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_9_grey);

		greenButtons[0].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_0_green);
		greenButtons[1].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_1_green);
		greenButtons[2].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_2_green);
		greenButtons[3].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_3_green);
		greenButtons[4].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_4_green);
		greenButtons[5].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_5_green);
		greenButtons[6].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_6_green);
		greenButtons[7].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_7_green);
		greenButtons[8].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_8_green);
		greenButtons[9].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_9_green);

		yellowButtons[0].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_0_yellow);
		yellowButtons[1].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_1_yellow);
		yellowButtons[2].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_2_yellow);
		yellowButtons[3].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_3_yellow);
		yellowButtons[4].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_4_yellow);
		yellowButtons[5].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_5_yellow);
		yellowButtons[6].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_6_yellow);
		yellowButtons[7].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_7_yellow);
		yellowButtons[8].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_8_yellow);
		yellowButtons[9].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_9_yellow);

		redButtons[0].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_0_red);
		redButtons[1].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_1_red);
		redButtons[2].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_2_red);
		redButtons[3].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_3_red);
		redButtons[4].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_4_red);
		redButtons[5].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_5_red);
		redButtons[6].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_6_red);
		redButtons[7].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_7_red);
		redButtons[8].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_8_red);
		redButtons[9].setId(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_volumemeter_9_red);
	}

	// set the level to be "level" out of 100.
	// The colour of the segment is set by audioQuality
	public void setLevel(int level, AudioQuality audioQuality)
	{

		// show only the grey segments
		for (int i = 0; i <= 9; i++)
		{
			// Every coloured image is hidden before any is shown again, so a level lower than the
			// previous call turns off the segments above it.
			greyButtons[i].setVisibility(View.VISIBLE);
			greenButtons[i].setVisibility(View.INVISIBLE);
			yellowButtons[i].setVisibility(View.INVISIBLE);
			redButtons[i].setVisibility(View.INVISIBLE);
		}

		// Levels above 100 are capped at 100, and there is no lower bound.
		int numSegmentsToMakeInk = level;
		if (level > 100)
			numSegmentsToMakeInk = 100;
		// Integer division drops the remainder: level 57 lights 5 segments, 9 lights none, and 250
		// is capped to 100 and lights all 10. A negative level gives 0 or a negative count, and
		// the loops below then run zero times.
		numSegmentsToMakeInk = numSegmentsToMakeInk / 10; // a value of level == 100 will make all 10 buttons ink

		// The three checks test different values, so at most one colour is lit per call. OK lights
		// green, tooSoft lights yellow, and tooLoud or tooNoisy lights red. Any other value,
		// including null, leaves every segment grey.
		if (audioQuality == AudioQuality.OK)
		{
			// Segments 0 through count-1 are lit, so the meter fills from the left.
			for (int i = 0; i <= numSegmentsToMakeInk - 1; i++)
			{
				greenButtons[i].setVisibility(View.VISIBLE);
			}
		}

		if (audioQuality == AudioQuality.tooSoft)
		{
			for (int i = 0; i <= numSegmentsToMakeInk - 1; i++)
			{
				yellowButtons[i].setVisibility(View.VISIBLE);
			}
		}

		if ((audioQuality == AudioQuality.tooLoud) || (audioQuality == AudioQuality.tooNoisy))
		{
			for (int i = 0; i <= numSegmentsToMakeInk - 1; i++)
			{
				redButtons[i].setVisibility(View.VISIBLE);
			}
		}
	}
}
