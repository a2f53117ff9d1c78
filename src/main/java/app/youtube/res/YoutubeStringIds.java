package app.youtube.res;

/**
 * This is a string resource id, and its value must match the id assigned at build.
 */
public final class YoutubeStringIds {
	private YoutubeStringIds() {}

	/* aapt resource value: 0x7f100004 */
	public static final int ayp_youtube_player = 0x7f100004;
}
