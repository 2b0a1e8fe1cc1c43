/*
 * Draws a loading screen. setup loads the logo, reads numbered app properties into text lines and
 * works out every position once; paintProgress then draws with those positions. A reset call
 * paints the black background, logo, empty bar and text, and every call draws the filled part of
 * the bar in proportion to current over max. Nothing is painted until setup finishes, since ready
 * is set last.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The loading screen: a logo, a progress bar,
 * and optional lines of text taken from the app properties.
 */
class LoadingScreen {
	
	/**
	 * lines of text read from the GmodeLoadingText-N app properties.
	 */
	protected String[] loadingTexts;
	
	
	protected int screenWidth = 0;
	protected int screenHeight = 0;
	protected Image logo;
	protected int logoX;
	protected int logoY;
	protected int barX;
	protected int barY;
	protected int barWidth;
	protected int barHeight;
	protected int textY;
	protected boolean ready = false;
	
	static final Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static final int lineSpacing = textFont.getHeight() + 1;
	
	LoadingScreen(int w, int h, MIDlet midlet) throws Exception {
		setup(w, h, midlet);
	};
	
	public void setup(int width, int height, MIDlet midlet) throws Exception {
		logo = Image.createImage("/GomdeLogo.png");
		int logoWidth = logo.getWidth();
		int logoHeight = logo.getHeight();
		loadTexts(midlet);
		screenWidth = width;
		screenHeight = height;
		barWidth = (screenWidth * 8 / 10);
		barHeight = 2;
		// One spare line is reserved beyond the texts; with two texts and a 12-pixel font,
		// textHeight is 13 * 3 = 39.
		int textHeight = 0;
		if(loadingTexts != null)
			textHeight = lineSpacing * (loadingTexts.length+1);
		logoX = (screenWidth-logoWidth) / 2;
		logoY = (screenHeight-textHeight-logoHeight) / 2;
		barX = (screenWidth-barWidth) / 2; // 1/10 left, 8/10, 1/10 right
		// With height 208 and textHeight 39, this gives (208 - 39 - 2) * 4 / 5 = 133.
		barY = (screenHeight-textHeight-barHeight)*4/5; // 4/5 of the way down
		// the lines of text go below the bar
		textY = screenHeight-textHeight;
		ready = true;
	}
	private void loadTexts(MIDlet midlet) {
		loadingTexts = null;
		if(midlet == null) return;
		int count=0;
		try {
			// Counting stops at the first missing number, so a gap hides any later lines.
			while(true) {
			if(midlet.getAppProperty(("GmodeLoadingText-" + (count+1))) == null)
				break;
			count++;
			}
			if(count==0) return;
			loadingTexts = new String[count];
			for(int i=0; i<count; i++) {
			loadingTexts[i] = midlet.getAppProperty(("GmodeLoadingText-" + (i+1)));
			}
		} catch (Exception e) {
			// An exception drops all the texts, so the screen shows none.
			loadingTexts = null;
		};
	};
	public void paintProgress(Graphics g, int current, int max, boolean reset) {
		if(!ready) return;
		int newWidth = barWidth;
		// error check
		if(current>max) current = max;
		if(reset) {
			// redraw: background
			g.setColor(0x000000);
			g.fillRect(0,0, screenWidth, screenHeight);
			g.drawImage(logo, logoX, logoY, Graphics.TOP|Graphics.LEFT);
			// border
			g.setColor(0x428CAD);
			g.drawRect(barX-1, barY-1, barWidth+1, barHeight+1);
			// fill
			g.setColor(0x634242);
			g.fillRect(barX, barY, barWidth, barHeight);
			// now the lines of text.
			if(loadingTexts != null) {
			g.setFont(textFont);
			g.setColor(0xFFFFFF);
			for(int i=0; i<loadingTexts.length; i++) {
				g.drawString(loadingTexts[i], screenWidth/2, textY + (lineSpacing*i),
					Graphics.HCENTER | Graphics.TOP);
			}
			}
		} 
		
		// update: % of loading
		if(max != 0) {
			// current is clamped to max above; with barWidth 192, current 3 and max 4, this fills
			// 144 pixels. A max of zero skips the fill.
			newWidth = newWidth * current / max;
			g.setColor(0x6363FF);
			g.fillRect(barX, barY, newWidth, barHeight);
		}
	};
};
