package brilavan.app.clipkeyboard;

/**
 * The clip-manager screen is not part of these sources. Edit_clip reads only the tag _ID it has
 * selected (0 for none).
 */
public class New_clipManager {
	static int nowTag = 0;
}
