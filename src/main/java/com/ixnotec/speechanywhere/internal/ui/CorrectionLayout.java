/*
 * Builds the correction panel for a dictation result: it parses the correction XML into Correction
 * entries, inflates the root layout with text resolved for the requested locale, and fills a
 * ViewPager whose adapter lays out numbered alternative buttons and command buttons. The adapter
 * chooses either one combined page or two pages (alternatives, then commands). With two pages a
 * row of indicator dots is built, and the page listener lights the dot of the selected page. Each
 * button carries its correction id as a tag and passes it to the controller's choose on click, so
 * setController must be called before the first tap or a finishIfUnchosen call.
 */
package com.ixnotec.speechanywhere.internal.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixnotec.speechanywhere.internal.CorrectionsParser;
import com.ixnotec.speechanywhere.internal.CorrectionsParser.Correction;
import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.SDKResources;
import com.ixnotec.speechanywhere.internal.core.VuiControllerBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class CorrectionLayout {
	public Context context;
	public CorrectionPagerAdapter pagerAdapter;
	public View rootView;
	/**
	 * Filled by setCorrectionData; the pager adapter reads this same list, so it must be set
	 * before the adapter is created.
	 */
	public List<Correction> corrections;
	public String guid;
	public String xml;
	public VuiControllerBase controller;
	/**
	 * Stays false until setChoiceMade(true) is called from outside; finishIfUnchosen checks it to
	 * decide whether to send an empty choice.
	 */
	public boolean choiceMade = false;

	/**
	 * One ImageView per pager page, created only when there is more than one page; with a single
	 * page it stays null and highlightDot skips it.
	 */
	public List<ImageView> dotViews;


	public CorrectionLayout(Context context, String guid, String xml, String currentLocale) {
		Logger.info ("CorrectionLayout", "ctor");
		this.context = context;

		// Has to run before the adapter is built, because the adapter consumes the corrections
		// list this call fills.
		setCorrectionData(guid, xml);

		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent; getView hands this root out to whoever shows it.
		rootView = inflater.inflate(SDKResources.getInstance(this.context).layout.com_ixnotec_speechanywhere_correction_layout, null);

		// Labels come from resources resolved for currentLocale rather than the device
		// configuration.
		Resources localizedResources = 
		        getLocalizedResources(context, currentLocale);

		String doneString = localizedResources.getString(SDKResources.getInstance(this.context).string.com_ixnotec_speechanywhere_correction_layout_cancel);
		String hintString = localizedResources.getString(SDKResources.getInstance(this.context).string.com_ixnotec_speechanywhere_correction_layout_hint);

		Button doneButton = (Button)rootView.findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_correction_layout_done_button);
		TextView titleTextView = (TextView) rootView.findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_correction_title);
		doneButton.setText(doneString);
		titleTextView.setText(hintString);

		// Adjust the background of the correction layout to match the theme's window background
		TypedValue bgColor = new TypedValue();
		// With resolveRefs set to true, references are followed; a color-typed result is applied
		// as a plain color, and anything else is loaded as a drawable by its resource id.
		if (context.getTheme().resolveAttribute(android.R.attr.windowBackground, bgColor, true)) {
			if (bgColor.type >= TypedValue.TYPE_FIRST_COLOR_INT && bgColor.type <= TypedValue.TYPE_LAST_COLOR_INT) {
				rootView.setBackgroundColor(bgColor.data);
			} else {
				Drawable background = context.getResources().getDrawable(bgColor.resourceId, context.getTheme());
				if (background != null) {
					rootView.setBackground(background);
				}
			}
		}

		final ViewPager pager = (ViewPager)rootView.findViewById(SDKResources.getInstance(this.context).id.com_ixnotec_speechanywhere_correction_layout_pager);
		// The adapter builds its page views at once and, when there are no alternatives, rewrites
		// the title text set above, so it must be created after rootView and the title text.
		pagerAdapter = new CorrectionPagerAdapter(this.context, corrections, localizedResources);
		pager.setAdapter(pagerAdapter);
		// Relies on the adapter's page count, so it runs only after the adapter exists.
		buildDots();

		final ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				onPageChanged(CorrectionLayout.this, position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};

		pager.addOnPageChangeListener(listener);
		// trigger this at the very end of the ui setup-cycle
		pager.post(new Runnable() {
			@Override
			public void run() {
				// Ensure that the initially selected page is highlighted
				listener.onPageSelected(pager.getCurrentItem());
			}
		});

	}

	/**
	 * The configuration is copied first because setLocale would otherwise change the context's
	 * live Configuration; the copy then yields Resources through a configuration context.
	 */
	private Resources getLocalizedResources(Context context, String currentLocale) {
	    Locale locale = 
	            parseLocale(currentLocale);
	    
	    Configuration config = 
	            context.getResources().getConfiguration();
	    
	    // clone config
	    Configuration configuration = 
	            new Configuration(config);
	    
	    configuration.setLocale(locale);
	    
	    return 
	            context.createConfigurationContext(configuration).getResources();
	    
    }

    /**
     * Splits on hyphens and keeps at most two parts: "de-AT" gives language de and country AT,
     * "en" gives language en with an empty country, and any further parts are ignored.
     */
    private Locale parseLocale(String currentLocale) {
        // todo: check locale stuff
        StringTokenizer localeTokenizer =  new StringTokenizer(currentLocale,"-");
        String language = localeTokenizer.hasMoreTokens() ? (String)localeTokenizer.nextElement() : "";
        String country  = localeTokenizer.hasMoreTokens() ? (String)localeTokenizer.nextElement() : "";
        return new Locale(language, country);
    }

    /**
     * Hands one or two prebuilt page views to the ViewPager; the pages are inflated once in the
     * constructor and returned by position, never recreated.
     */
    public class CorrectionPagerAdapter extends PagerAdapter {
		public Context context;
		/**
		 * Drops to 1 in the constructor when the single-page condition holds; with two pages,
		 * position 0 shows alternatives and position 1 shows commands.
		 */
		public int pageCount = 2;
		public List<Correction> corrections;
		public View alternativesView;
		public View commandsView;
		public Resources resources;

		public CorrectionPagerAdapter(Context context, List<Correction> corrections, Resources resources) {
			this.context = context;
			this.corrections = corrections;
			this.resources = resources;

			Configuration config = context.getResources().getConfiguration();
			// show only one page if this device is a tablet, if there are at most 5 alternatives
			// or if this device is in landscape.
			if ( (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ||
                  countAlternatives(corrections) <= 5 ||
                  this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

				// Example: a phone in portrait with 6 enabled alternatives keeps two pages, while
				// the same phone with 5 gets one.
				this.pageCount = 1;
			}

			buildPages();
		}

		/**
		 * Counts only enabled entries whose type is alternative, ignoring case, which is the same
		 * filter buildPages uses, so the count equals the number of alternative buttons.
		 */
		private int countAlternatives(List<Correction> corrections) {
			int result = 0;
			if (corrections.size() > 0) {
				for (Correction correction : corrections) {
					if (correction.type.equalsIgnoreCase("alternative") && correction.enabled) {
						result++;
					}
				}
			}
			return result;
		}


		/**
		 * Alternatives go five to the left column and the rest to the right column, which is made
		 * visible on the first overflow; commands go to the command column, all in list order.
		 */
		private void buildPages() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout leftAlternativesLayout = null;
			LinearLayout rightAlternativesLayout = null;
			LinearLayout commandLayout = null;
			View positiveMultiplier = null;

			int alternativeCount = countAlternatives(corrections);
			if (pageCount > 1) {
				alternativesView = inflater.inflate(SDKResources.getInstance(context).layout.com_ixnotec_speechanywhere_correction_alternatives_layout, null);
				commandsView = inflater.inflate(SDKResources.getInstance(context).layout.com_ixnotec_speechanywhere_correction_command_layout, null);
			} else {
				// Both fields point at the same view, so position 0 returns it; only this combined
				// layout gets the separator, margin and weight adjustments.
				alternativesView = commandsView = inflater.inflate(SDKResources.getInstance(context).layout.com_ixnotec_speechanywhere_correction_alternatives_with_command_layout, null);
				positiveMultiplier = commandsView.findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_correction_alternatives_layout_wrapper);
				View separator = commandsView.findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_correction_layout_separator);
				// The separator is shown only when there are alternatives next to the commands.
				if (alternativeCount > 0) {
					separator.setVisibility(View.VISIBLE);
				}
				commandLayout = (LinearLayout) commandsView.findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_correction_layout_commands);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)commandLayout.getLayoutParams();
				// Both the start margin and the plain left margin are set to the same 24 pixels,
				// so the gap holds whichever of the two the layout applies.
				params.setMarginStart(24);
				//TODO: only api 17 and up
                params.setMargins(24, params.topMargin, params.rightMargin, params.bottomMargin);
				commandLayout.setLayoutParams(params);
			}

			leftAlternativesLayout = (LinearLayout) alternativesView.findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_correction_layout_alternatives_left);
			rightAlternativesLayout = (LinearLayout) alternativesView.findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_correction_layout_alternatives_right);
			// In the two-page case the command column lives in the separately inflated
			// commandsView.
			if (commandLayout == null) {
				commandLayout = (LinearLayout) commandsView.findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_correction_layout_commands);
			}

			if (alternativeCount == 0) {
				// change weight of dynamic layout if there are no alternatives to show
				// so that commands can be centered
				if (positiveMultiplier != null) {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)positiveMultiplier.getLayoutParams();
					params.weight = 0;
					positiveMultiplier.setLayoutParams(params);
				}

				leftAlternativesLayout.setVisibility(View.GONE);
				// Reaches the outer layout's root through the static accessor; it is already
				// inflated because the constructor creates the adapter after inflating it.
				TextView hint = (TextView) CorrectionLayout.getRootView(CorrectionLayout.this).findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_correction_title);
				String hintString = this.resources.getString(SDKResources.getInstance(context).string.com_ixnotec_speechanywhere_correction_layout_hint_no_alternatives);	// special text
				hint.setText(hintString);

			}

			int alternativeIndex = 0;
			// Left-column capacity; alternativeIndex counts only enabled alternatives and doubles
			// as the 1-based number shown on each button.
			int maxItemsPerList = 5;	// todo: change this to be configurable by client

			for (Correction correction : corrections) {
			    if(!correction.enabled)
			        continue;
                
				if (correction.type.equalsIgnoreCase("alternative")) {
					// Example with 7 alternatives: items 1 to 5 fill the left column and items 6
					// and 7 the right; weight 2 and visibility are set on item 6 and set again
					// with the same values on item 7.
					if (alternativeIndex < maxItemsPerList) {
						alternativeIndex++;
						addAlternativeItem(correction, inflater, leftAlternativesLayout, alternativeIndex);
					} else {
						if (positiveMultiplier != null) {
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)positiveMultiplier.getLayoutParams();
							params.weight = 2;
							positiveMultiplier.setLayoutParams(params);
						}
						rightAlternativesLayout.setVisibility(View.VISIBLE);
						alternativeIndex++;
						addAlternativeItem(correction, inflater, rightAlternativesLayout, alternativeIndex);
					}
				} else if (correction.type.equalsIgnoreCase("command")) {
					addCommandItem(correction, inflater, commandLayout);
				}
			}
		}

		/**
		 * Command buttons show only the first written form, so writtenForms needs at least one
		 * entry or get(0) throws.
		 */
		private void addCommandItem(Correction correction, LayoutInflater inflater, ViewGroup layout) {
			Logger.info ("CorrectionLayout", "addCommandItem " + correction.id);
			// just do first writtenform for now
			Button button = (Button) inflater.inflate(SDKResources.getInstance(context).layout.com_ixnotec_speechanywhere_correction_layout_item, null);
			button.setText(correction.writtenForms.get(0));
			button.setTag(correction.id);
			button.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The controller is looked up at click time, so setController may run after
					// construction as long as it runs before the first tap.
					CorrectionLayout.getController(CorrectionLayout.this).choose((String)view.getTag());
				}
			});
			layout.addView(button);

		}

		private void addAlternativeItem(Correction correction, LayoutInflater inflater, ViewGroup layout, int index) {
			Logger.info ("CorrectionLayout", "addAlternativeItem " + correction.text);
			Button button = (Button) inflater.inflate(SDKResources.getInstance(context).layout.com_ixnotec_speechanywhere_correction_layout_item, null);
			// The label joins the running number and the text: index 3 with text "two" gives "3.
			// two".
			button.setText(String.format("%d. %s", index, correction.text));
			button.setTag(correction.id);
			button.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CorrectionLayout.getController(CorrectionLayout.this).choose((String)view.getTag());
				}
			});
			layout.addView(button);
		}

		public int getPageCount() {
			return pageCount;
		}

		/**
		 * Only detaches the view; the adapter fields keep it, and instantiateItem adds the same
		 * object back.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		/**
		 * Returns the prebuilt view for the position instead of inflating; positions 0 and 1 are
		 * mapped, matching a getCount of at most 2.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = null;
			switch (position) {
			case 0:
				view = alternativesView;
				break;
			case 1:
				view = commandsView;
				break;
			default:
				break;
			}
			container.addView(view);
			return view;
		}

		/**
		 * Each page view is its own key, since instantiateItem returns the view itself.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Shows the indicator container and adds one inactive dot per page with 10-pixel side margins,
	 * storing the dots in page order so highlightDot can index them by position.
	 */
	private void buildDots() {
		if (pagerAdapter.getPageCount() > 1) {
			dotViews = new ArrayList<ImageView>();
			RelativeLayout indicatorLayout = (RelativeLayout)rootView.findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_correction_layout_viewPagerIndicator);
			indicatorLayout.setVisibility(View.VISIBLE);
			LinearLayout dotsLayout = (LinearLayout)rootView.findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_correction_layout_viewPagerCountDots);

			for (int i = 0; i < pagerAdapter.getPageCount(); i++) {
				ImageView dot = new ImageView(context);
				dot.setImageDrawable(context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_correction_layout_inactive_dot));

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
							);

				params.setMargins(10, 0, 10, 0);

				dotsLayout.addView(dot, params);
				dotViews.add(dot);
			}
		}
	}

	/**
	 * Sets the active drawable on the dot at position and the inactive one on every other dot, so
	 * the previous highlight is cleared on each page change.
	 */
	private void highlightDot(int position) {
		if (pagerAdapter.getPageCount() > 1) {
			Resources res = context.getResources();
			for (int i = 0; i < pagerAdapter.getPageCount(); i++) {
				Drawable activeDot = res.getDrawable((i == position) ?
						SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_correction_layout_active_dot :
						SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_correction_layout_inactive_dot);

				this.dotViews.get(i).setImageDrawable(activeDot);
			}
		}
	}

	/**
	 * Static entry point that the page listener in the constructor uses to reach highlightDot.
	 */
	public static void onPageChanged(CorrectionLayout correctionLayout, int position) {
		correctionLayout.highlightDot(position);
	}

	/**
	 * Keeps the raw guid and xml next to the parsed list; getGuid and getXml return these
	 * originals.
	 */
	private void setCorrectionData(String guid, String xml) {
		Logger.info("CorrectionLayout", "setCorrectionData guid=" + guid + " xml=" + xml);

		this.guid = guid;
		this.xml = xml;
		this.corrections = new CorrectionsParser().parse(xml);
	}

	public String getGuid() {
		return guid;
	}

	public View getView() {
		return rootView;
	}

	public String getXml() {
		return xml;
	}

	public void setController(VuiControllerBase controller) {
		this.controller = controller;
	}

	public void setChoiceMade(boolean choiceMade) {
		this.choiceMade = choiceMade;
	}

	public static VuiControllerBase getController(CorrectionLayout correctionLayout) {
		return correctionLayout.controller;
	}

	public static View getRootView(CorrectionLayout correctionLayout) {
		return correctionLayout.rootView;
	}

	/**
	 * Sends an empty id through choose when the panel closes with no selection; it does nothing
	 * once setChoiceMade(true) has been called, and it needs the controller to be set.
	 */
	public void finishIfUnchosen() {
		if (!choiceMade) {
			// ask controller to do vanishing act
			controller.choose("");
		}
	}
}
