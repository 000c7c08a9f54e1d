/*
 * Loads the map GUI images into shared static fields, along with glyph step sizes computed from
 * them, and releases them again. loadMapGuiImages does its work once, guarded by loaded.
 * destroyMapGuiImages nulls the fields and clears the flag, so the next load reads everything
 * again. Code that reads these fields or sizes, such as Label's width, depends on a load having
 * run first. Some images come straight from GameScreen.loadImage. For the others, AssetLoader
 * loads a group and then fetches each member by name.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Resource {

	static Image missImage;
	static Image upLevelImage;
	static Image injureImage;
	static Image criticalImage;
	static Image hpImage;
	static Image mpImage;
	static Image ui30Image;
	static Image ui13Image;
	static Image ui14Image;
	static Image ui15Image;
	static Image ui17Image;
	static Image ui16Image;
	static Image ui18Image;
	static Image[] ui23Images;
	static Image num1Image;
	static Image num2Image;
	static Image num0Image;
	static int injureStepWidth;
	static int injureHeight;
	static int hpStepWidth;
	static int hpHeight;
	static int hudOffsetX = 10;
	static int hudOffsetY = 14;
	static int hudSpacingX = 23;
	static int hudSpacingY = 29;
	static int hudMarginX = 9;
	static int hudMarginY = 11;
	static Image[] mapItemImages;
	static Image[] ui26Images;
	static Image[] ui27Images;
	static Image fireKeyImage;
	static Image ui19Image;
	/**
	 * Set only after every image in loadMapGuiImages has loaded, and cleared by
	 * destroyMapGuiImages.
	 */
	private static boolean loaded;

	static void loadMapGuiImages() {
		// Repeated calls return at once until the images are destroyed.
		if (!loaded) {
			System.out.println("Resource.loadMapGuiImages");
			missImage = GameScreen.loadImage("/miss");
			upLevelImage = GameScreen.loadImage("/uplevel");
			injureImage = GameScreen.loadImage("/Injure");
			criticalImage = GameScreen.loadImage("/Critical");
			hpImage = GameScreen.loadImage("/Hp");
			mpImage = GameScreen.loadImage("/Mp");
			ui30Image = GameScreen.loadImage("/ui_30");
			// The injure strip is treated as 10 equal steps, so a 100 px wide image gives 10 px
			// per step; integer division drops any remainder.
			injureStepWidth = injureImage.getWidth() / 10;
			injureHeight = injureImage.getHeight();
			// The Hp strip is treated as 12 steps, so a 96 px wide image gives 8 px per step.
			hpStepWidth = hpImage.getWidth() / 12;
			hpHeight = hpImage.getHeight();
			// The map item sheet is cut into 16 by 16 tiles.
			mapItemImages = GameScreen.splitImages("/map_items", 16, 16);
			ui26Images = new Image[4];
			// For each group, the group is loaded before its member entries are fetched by name,
			// and every group below follows the same order.
			AssetLoader.load("ui26", null, false, (byte) 0);
			ui26Images[0] = AssetLoader.load("ui_26_0", false).toImage();
			ui26Images[1] = AssetLoader.load("ui_26_1", false).toImage();
			ui26Images[2] = AssetLoader.load("ui_26_2", false).toImage();
			ui26Images[3] = AssetLoader.load("ui_26_3", false).toImage();
			ui27Images = new Image[4];
			AssetLoader.load("ui27", null, false, (byte) 0);
			ui27Images[0] = AssetLoader.load("ui_27_0", false).toImage();
			ui27Images[1] = AssetLoader.load("ui_27_1", false).toImage();
			ui27Images[2] = AssetLoader.load("ui_27_2", false).toImage();
			ui27Images[3] = AssetLoader.load("ui_27_3", false).toImage();
			// Asks the VM to collect garbage between batches of loading.
			System.gc();
			num1Image = GameScreen.loadImage("/num_1");
			num2Image = GameScreen.loadImage("/num_2");
			num0Image = GameScreen.loadImage("/num_0");
			AssetLoader.load("ui13", null, false, (byte) 0);
			ui13Image = AssetLoader.load("ui_13", false).toImage();
			AssetLoader.load("ui14", null, false, (byte) 0);
			ui14Image = AssetLoader.load("ui_14", false).toImage();
			AssetLoader.load("ui15", null, false, (byte) 0);
			ui15Image = AssetLoader.load("ui_15", false).toImage();
			ui23Images = new Image[2];
			AssetLoader.load("ui23", null, false, (byte) 0);
			ui23Images[0] = AssetLoader.load("ui_23_0", false).toImage();
			ui23Images[1] = AssetLoader.load("ui_23_1", false).toImage();
			AssetLoader.load("ui17", null, false, (byte) 0);
			ui17Image = AssetLoader.load("ui_17", false).toImage();
			AssetLoader.load("ui16", null, false, (byte) 0);
			ui16Image = AssetLoader.load("ui_16", false).toImage();
			AssetLoader.load("ui18", null, false, (byte) 0);
			ui18Image = AssetLoader.load("ui_18", false).toImage();
			AssetLoader.load("ui25", null, false, (byte) 0);
			AssetLoader.load("ui_25", false).toImage();
			ui19Image = GameScreen.loadImage("/ui_19");
			fireKeyImage = GameScreen.loadImage("/FireKey");
			System.gc();
			loaded = true;
		}
	}

	/**
	 * Reads the lengths of mapItemImages, ui26Images and ui27Images, so it needs a completed load
	 * before it is called.
	 */
	static void destroyMapGuiImages() {
		System.out.println("Resource.destoryMapGuiImages");
		missImage = null;
		upLevelImage = null;
		injureImage = null;
		criticalImage = null;
		hpImage = null;
		mpImage = null;
		ui30Image = null;
		ui13Image = null;
		ui14Image = null;
		ui15Image = null;
		ui17Image = null;
		ui16Image = null;
		ui18Image = null;
		ui23Images = null;
		num1Image = null;
		num2Image = null;
		num0Image = null;
		// Each array slot is nulled before the array reference itself is dropped.
		int length = mapItemImages.length;

		for (int i = 0; i < length; i++) {
			mapItemImages[i] = null;
		}

		mapItemImages = null;
		length = ui26Images.length;

		for (int i = 0; i < length; i++) {
			ui26Images[i] = null;
		}

		ui26Images = null;
		length = ui27Images.length;

		for (int i = 0; i < length; i++) {
			ui27Images[i] = null;
		}

		ui27Images = null;
		fireKeyImage = null;
		ui19Image = null;
		// Clearing the flag makes the next loadMapGuiImages reload every image.
		loaded = false;
		System.gc();
	}
}
