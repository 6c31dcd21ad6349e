package divers.alarums.lardcave.net;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A TextView that flips a selected state on each click and swaps its background to show that
 * state.
 */
public class ClickableTextView extends TextView {

	private boolean extClicked;
	private Drawable extDefaultBackground;
	private OnClickListener extClickListener;
	
	public ClickableTextView(Context context) {
		super(context);
		continueInit();
	}

	public ClickableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		continueInit();
	}
	
	public ClickableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		continueInit();
	}
	
	private void continueInit() {
		extClicked = false;
		// The background is captured once, so deselecting always restores the one from
		// construction.
		extDefaultBackground = this.getBackground();
		extClickListener = null;
		// This internal listener is installed first. It toggles the state before calling the
		// external listener, so that listener sees the new state.
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ClickableTextView ctv = (ClickableTextView) v;
				ctv.extToggleWasClicked();
				if (ctv.extClickListener != null) {
					ctv.extClickListener.onClick(v);
				}
			}
		});
	}
	
	// We support only the base interface OnClickListener.
	
	// We reimplement OnClickListener in terms of our own mechanism.
	// If you define a listener, it will be called after ours.
	// Also, there's no way to remove it other than replacing it!
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		// This apparently is called from the superclass constructor which
		// hasn't initted our clickListener yet. Oh, Java...
		if (this.hasOnClickListeners() ) {
			// Once the internal listener exists, a listener set from outside is stored here
			// instead of replacing it.
			extClickListener = l;
		}
		else {
			super.setOnClickListener(l);
		}
	}

	
	public void extSetWasClicked(boolean clicked) {
		if (clicked) {
			this.setBackgroundResource(R.color.clickableTextViewSelected);
		}
		else {
			this.setBackground(extDefaultBackground);
		}
		extClicked = clicked;
	}
	
	public void extToggleWasClicked() {
		extSetWasClicked(!extClicked);
	}
	
	public boolean extWasClicked() {
		return extClicked;
	}

}
