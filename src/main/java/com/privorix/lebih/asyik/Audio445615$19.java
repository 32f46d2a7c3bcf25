package com.privorix.lebih.asyik;

import android.widget.Toast;

// Failed to get the track info: close the pending dialog and show a toast.
final class Audio445615$19 implements Runnable
{
	final Audio445615 this$0;

	Audio445615$19(Audio445615 audio445615)
	{
		this$0 = audio445615;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG. The outer instance serves as the toast's context.
		Toast.makeText(this$0, com.privorix.lebih.asyik.R.string.unable_to_get_track_info, 1).show();
	}
}
