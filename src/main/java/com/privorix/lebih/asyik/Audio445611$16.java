package com.privorix.lebih.asyik;

/**
 * Forwards received info to the outer activity along with the item it was requested for.
 */
final class Audio445611$16 implements ShoutcastInfoReader.Listener {
    final Audio445611 outer;
	final AudioItem item;

    Audio445611$16(Audio445611 audio2, final AudioItem item) {
		this.outer = audio2;
		this.item = item;
	}

    @Override
	public final void onInfoReceived(ShoutcastInfo info) {
		Audio445611.access$3300(this.outer, this.item, info);
	}

	@Override
	public final void onStatus(String paramString, int paramInt) {
		// Only codes -3 and -1 record the URL as lastFailedUrl. Other codes are ignored.
		if ((paramInt == -3) || (paramInt == -1)) {
			this.outer.lastFailedUrl = paramString;
		}
	}
}
