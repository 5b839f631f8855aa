/*
 * Lays out, animates, paints and handles input for menu screens on a MIDP Canvas. A list is set up
 * by initList, filled with setItem, setOptionItem or setSubList, and sized by setSize, which runs
 * layoutHeader and then layoutItems to fill itemLayout. Each frame, update(elapsed) advances
 * sprites, marquees and scrolling and returns any event that handleKey or handlePointer stored,
 * and then paint or paintMenu draws from itemLayout. Layout 0 shows focusable rows, layout 1 shows
 * wrapped text scrolled by lines, and layout 3 holds one sub-list per tab and forwards input and
 * updates to the focused one. Sprites and fonts are static and shared by all instances, so
 * setFonts, setScrollArrows, setPageButtons, loadImages, loadIcons and initSpinner are expected to
 * have run before lists are laid out or painted.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList {

   /**
    * Scroll arrow sprites shared by every list; paint draws them, and handleKey, handlePointer and
    * update switch their animations.
    */
   public static Sprite upArrow;
   public static Sprite downArrow;
   /**
    * Tallest frame of each arrow over all of its animations, plus 2 px, set by setScrollArrows and
    * used to reserve room above and below the list.
    */
   public static int upArrowMaxHeight;
   public static int downArrowMaxHeight;
   /**
    * 0 when idle, 1 while scrolling down (scrollPos grows) and 2 while scrolling up; set by key
    * and pointer input and consumed by update.
    */
   private int scrollDirection;
   /**
    * Pixel offset of the content's top edge; update clamps it to the range 0..contentTotalHeight -
    * visibleHeight.
    */
   private int scrollPos;
   /**
    * Milliseconds carried from one update to the next, so that short frames still add up to whole
    * scroll steps.
    */
   private int scrollRemainder;
   /**
    * Bottom of the last item in itemLayout, in content coordinates.
    */
   private int contentTotalHeight;
   /**
    * Arrow positions relative to the paint origin, computed by layoutItems on its second pass.
    */
   private int arrowOffsetX;
   private int arrowOffsetY;
   private int bottomArrowOffsetY;
   /**
    * Press state for line scrolling: 0 just pressed, 1 at least one scroll step done, 2 released
    * before any step, which makes update stop after a single step.
    */
   private int scrollState;
   public static Sprite prevButton;
   public static Sprite nextButton;
   /**
    * Widest animation of each page button plus 2 px, set by setPageButtons.
    */
   public static int prevButtonWidth;
   public static int nextButtonWidth;
   /**
    * Scratch marquee state read and written by scrollText; animateHeader and animateItem copy
    * their own marquee state in and out around each call.
    */
   private int tempScrollPos;
   private int tempScrollDir;
   private int tempScrollTime;
   /**
    * Three-part row bar: left cap, tiled middle and right end cap, each with one animation per row
    * style.
    */
   private static Sprite[] borderParts = new Sprite[3];
   /**
    * Pieces drawn under borderParts on the focused row.
    */
   private static Sprite[] highlightParts = new Sprite[3];
   /**
    * Caps and tile of the bar drawn behind the player's row on the ranking screen (screen 22).
    */
   private static Sprite[] rankBarParts = new Sprite[3];
   /**
    * Tile set of ten animations that paintFrame assembles into a frame.
    */
   private static Sprite frameSprite;
   private static Sprite overlaySprite;
   public static Sprite titleSprite;
   private static Sprite hintSprite;
   private static Sprite logoSprite;
   /**
    * Position for overlaySprite, stored by paintFrame and used by paint when the screen is taller
    * than it is wide.
    */
   private static int overlayX;
   private static int overlayY;
   /**
    * Tab slot art for paintMenu, indexed by slot 0..3.
    */
   public static Sprite[] slotBackgrounds;
   public static Sprite[] slotIcons;
   private static Sprite selectionSprite;
   private static Sprite[] itemBadges;
   /**
    * Drawn over the icons of locked levels on screens 15 to 18.
    */
   private static Sprite lockOverlay;
   /**
    * Default fonts that initList passes to setItemFonts.
    */
   public static TextFont primaryFont;
   public static TextFont secondaryFont;
   public static TextFont tertiaryFont;
   /**
    * Header font, also used for the page label and counter on screen 23.
    */
   private TextFont labelFont;
   private int labelFontHeight;
   /**
    * Font for wrapped text in layout 1; its height is also the line unit for scrolling and
    * snapping.
    */
   private TextFont valueFont;
   private int valueFontHeight;
   /**
    * Font for single-line row labels in layout 0 and for option labels.
    */
   private TextFont detailFont;
   private int detailFontHeight;
   private static Font measureFont;
   /**
    * Font used by wrapLines when useTextFont is true; each caller sets it just before the call,
    * and wrapLines clears it afterwards.
    */
   private static TextFont wrapFont;
   /**
    * Last mode passed to setMode; modes 1, 2, 3, 5 and 7 have presets.
    */
   public int displayMode;
   private boolean drawBackground;
   private boolean padded;
   /**
    * When true, the header is placed at the anchor rectangle instead of at the list's own origin,
    * and its width does not count in preferredWidth.
    */
   private boolean compact;
   private boolean showTitleSprite;
   private int selectColor;
   /**
    * When true, layoutItems also reserves room for the scroll arrows whenever at least three rows
    * or lines fit, even if nothing overflows.
    */
   private boolean autoScroll;
   private int itemColor;
   /**
    * Inner margins: 1 by 1 in padded modes, 12 by 16 otherwise.
    */
   private int padX;
   private int padY;
   /**
    * Rectangle for a compact header and for the screen bottom in layoutItems; the full canvas
    * after initList, or the parent's area when a layout-3 parent calls setAnchor.
    */
   private int anchorX;
   private int anchorY;
   private int anchorWidth;
   private int anchorHeight;
   private int softkeyHeight;
   /**
    * 0 for focusable rows, 1 for wrapped, line-scrolled text, 3 for a tab container of sub-lists.
    */
   private int layoutType;
   /**
    * Where paintAll draws; originY also bounds the list's bottom in layoutItems.
    */
   private int originX;
   private int originY;
   /**
    * Size from the last layout; areaHeight is the height passed in, less 8 when padded, and
    * areaWidth depends on the layout type.
    */
   private int areaWidth;
   private int areaHeight;
   /**
    * Fixed array length chosen by initList; any slot may be empty (type -1).
    */
   public int itemCount;
   /**
    * One event at a time: while this is set, handleKey ignores this list's input, and update
    * returns pendingEvent and clears the flag.
    */
   private boolean eventPending;
   /**
    * Element 0 is 1 for an activated item, with its action in element 1, or 0 for a soft or back
    * key, with the key code in element 1. The same array is returned every time.
    */
   private final int[] pendingEvent = new int[2];
   /**
    * Top-left of the last paint; pointer coordinates are taken relative to it. Layout sets it to
    * Integer.MAX_VALUE, so pointer events before the next paint land far outside every hit box.
    */
   private int lastX;
   private int lastY;
   /**
    * Slot 0 is the select soft key, which activates the focused row; slot 1 produces a result-0
    * event. -1 means unset.
    */
   private final int[] softKeyCodes = new int[2];
   /**
    * Selects the per-screen special cases in layout, painting and input.
    */
   public int screenType;
   private boolean hasHeader;
   private int headerFlags;
   /**
    * Header marquee: pixel offset, direction (1 forward, 0 back) and time left until the next
    * step, advanced by scrollText.
    */
   private int marqueeOffset;
   private int marqueeDir;
   private int marqueeTime;
   private String headerText;
   /**
    * Header text as lines; layoutHeader moves headerText here.
    */
   private String[] headerLines;
   private Image headerIcon;
   private Sprite headerSprite;
   /**
    * Horizontal shift that centers the header when headerFlags bit 1 is set.
    */
   private int centerOffsetX;
   private int headerHeight;
   private int extraHeight;
   private int headerTextWidth;
   private int headerIconWidth;
   private int contentX;
   private int contentY;
   private int contentWidth;
   private int visibleHeight;
   /**
    * Bit 1 centers rows and wrapped lines horizontally; bit 2 centers short content vertically in
    * paint.
    */
   private int alignFlags;
   /**
    * -1 for an empty slot; types 0, 3, 4, 5 and 7 can take focus, 5 carries options and 7 holds a
    * sub-list.
    */
   private int[] itemTypes;
   /**
    * Four ints per item: x, y, width, height. A height of 0 hides the item from painting and
    * pointer hits.
    */
   private int[] itemLayout;
   /**
    * Layout 1 only: how many text lines sit beside the item's icon.
    */
   private int[] itemRowSpans;
   /**
    * Width of each item's text box, padding included; also the box that the focused row's marquee
    * scrolls within.
    */
   private int[] itemTextWidth;
   private int[] itemIconWidth;
   /**
    * Indexed by the icon frame chosen in paintItemIcon, so layout-0 items can need up to four
    * images.
    */
   private Image[][] itemImages;
   private Sprite[] itemSprites;
   private String[] itemLabels;
   /**
    * Wrapped lines filled by layoutItemWidths; after a non-measuring layout the label moves here
    * and itemLabels is cleared, so later layouts keep this wrap.
    */
   private String[][] itemWrappedLines;
   /**
    * Focused item, or -1; in layout 3 the focused tab.
    */
   public int focusIndex;
   /**
    * 0 normal; 1 disabled, which greys the text, hides the select soft key and blocks activation
    * by keys; any other value only changes the icon frame.
    */
   private int[] itemStates;
   /**
    * Value returned in pendingEvent[1] when the item is activated.
    */
   private int[] itemActions;
   /**
    * Whole rows fitting in visibleHeight for layout 0, used by setFocus to center the focus.
    */
   private int rowsPerPage;
   private int rowHeight;
   /**
    * Marquee of the focused row's text, in the same form as the header marquee.
    */
   private int focusScrollPos;
   private int focusScrollDir;
   private int focusScrollTime;
   private int[] optionTextWidths;
   private int[] optionIconWidths;
   /**
    * Current option and option count per item; the count is the largest of the label, image and
    * sprite-animation counts.
    */
   private int[] optionIndex;
   private int[] optionCount;
   private String[][] optionLabels;
   private Image[][] optionImages;
   private Sprite[] optionSprites;
   private MenuList[] subLists;
   private boolean hasSideButtons;
   /**
    * Page shown as "pageNumber / 25" on screen 23, wrapping within 1..25.
    */
   public static int pageNumber;
   /**
    * Slot 0..29 into the GameData award arrays; slots with a negative text id are skipped.
    */
   public static int currentPage;
   /**
    * 30 for unlocked awards and 0 for locked ones; added to currentPage to pick the item that
    * screen 23 lays out and draws.
    */
   public static int pageItemOffset;
   public static String pageCounterText;
   public static Sprite offIconSprite;
   public static Sprite onIconSprite;
   /**
    * Award label on screen 23 and its marquee: maxTextWidth is the room between the page buttons,
    * textOffset the shift, and textScrollDir is -1 or 1 while scrolling and 0 when the text fits.
    */
   public String currentLabel;
   public int maxTextWidth;
   public int textWidth;
   public int textOffset;
   public int textScrollDir;
   /**
    * Milliseconds left to hold at an end of the label marquee, and until its next step.
    */
   public int scrollHoldTime;
   public int scrollDelay;
   public static Sprite backgroundTile;
   // background tile positions in 20.12 fixed point: 10 columns, then 10 rows
   public static int[] tilePositions;
   public static int tileSpeed;
   /**
    * After initSpinner, the pitch between tiles: the gap plus one tile width.
    */
   public static int cellSpacing;
   /**
    * Fixed-point positions of the first and last tile on each axis, which bound the wrap in
    * scrollTiles.
    */
   public static int[] tileMin = new int[2];
   public static int[] tileMax = new int[2];
   public static Image logoImage;
   public static Sprite progressBarSprite;
   public static Sprite splashSprite;
   /**
    * One canvas-wide row of pixels, reused by paintScanlines.
    */
   private int[] scanline;
   private static String fallbackLabel;
   /**
    * Counts updates on screen 14 only; its even values let some sprites animate on every other
    * update.
    */
   public int animTick;
   /**
    * Arrow hit areas from the last paint, relative to the paint origin, used by handlePointer.
    */
   public int arrowLeftX;
   public int topArrowY;
   public int bottomArrowY;
   public int arrowWidth;
   public int arrowHeight;
   /**
    * Top and bottom of all row bars drawn in the last layout-0 paint, in screen pixels, with
    * frameTopOffset the end cap's pivot; they place the arrows and the pointer hit area.
    */
   public int frameTop;
   public int frameBottom;
   public int frameTopOffset;
   /**
    * Tab grid geometry from the last paintMenu, used for pointer hit tests.
    */
   public int slotRowY;
   public int gridX;
   public int gridY;
   public int cellSize;
   public int cellPitch;
   /**
    * Sub-list arrow hit areas stored by paintMenu.
    */
   public int upArrowLeft;
   public int upArrowTop;
   public int downArrowTop;
   public int upArrowWidth;
   public int upArrowHeight;
   /**
    * Rows drawn by paintMenu: top row y, row pitch, row count and the first item index shown.
    */
   public int firstRowY;
   public int rowPitch;
   public int visibleRows;
   public int firstRow;
   /**
    * Text x for row labels on screen 14, set by paintRowBorder.
    */
   private int rowTextX;
   private int[] palette = new int[]{16753920, 12925252, 11126073, 12934201, 44527, 10393315, 10845266};
   /**
    * scanlines dims the screen behind paintFrame; showScrollbar and showOverlay add the marker
    * tile and the overlay sprite; compactMode stops layout-1 rows from shifting up by half a frame
    * tile in mode 5.
    */
   public boolean scanlines;
   public boolean showScrollbar;
   public boolean compactMode;
   public boolean showOverlay;

   /**
    * Rebuilds the screen-23 award page: label and counter text, marquee state and item offset,
    * then lays out the list again at full canvas width. A locked award shows the string with id
    * 212 instead of its own text.
    */
   private void updatePageLabel() {
      this.scrollHoldTime = 1000;
      this.scrollDelay = 25;
      TextFont font = this.labelFont;
      if(GameData.awardUnlocked[currentPage]) {
         this.currentLabel = SoundCanvas.getString(GameData.awardTextIds[currentPage]);
      } else {
         this.currentLabel = SoundCanvas.getString(212);
      }

      pageCounterText = null;
      pageCounterText = pageNumber + " / " + 25;
      this.textWidth = measureText(this.currentLabel, font);
      // Room between the two page buttons with 10 px margins: on a 240 px canvas with 30 px
      // buttons, 240 - 60 - 20 = 160.
      this.maxTextWidth = SoundCanvas.getCanvasWidth() - 2 * prevButtonWidth - 20;
      this.textOffset = 0;
      this.textScrollDir = 0;
      // Text that is too wide starts a marquee moving left; text that fits is centered, e.g. a 100
      // px label in 160 px gets (160 - 100) / 2 = 30 px.
      if(this.textWidth > this.maxTextWidth) {
         this.textScrollDir = -1;
      } else {
         for(int i = 0; i < (this.maxTextWidth - this.textWidth) / 2; ++i) {
            ++this.textOffset;
         }
      }

      if(GameData.awardUnlocked[currentPage]) {
         pageItemOffset = 30;
      } else {
         pageItemOffset = 0;
      }

      // Restarts the unlocked icon at its first frame for the new page.
      onIconSprite.setFrame(0);
      // A new page means a different item height, so layout runs again to update
      // contentTotalHeight and the scroll range.
      this.setSize(SoundCanvas.getCanvasWidth(), this.areaHeight);
   }

   /**
    * Moves the page label back and forth: it holds 1000 ms at each end, then moves every 25 ms.
    * textOffset runs from 0 down to -(textWidth - maxTextWidth), and the direction flips when
    * either end is reached.
    */
   private void animate(int elapsed) {
      if(this.textScrollDir != 0) {
         // The hold timer only counts down while the text is at an end; each step resets both
         // timers, so a new hold begins after the step that reaches an end.
         if(this.scrollHoldTime > 0 && (Math.abs(this.textOffset) == 0 || Math.abs(this.textOffset) >= this.textWidth - this.maxTextWidth)) {
            this.scrollHoldTime -= elapsed;
         } else if(this.scrollDelay > 0) {
            this.scrollDelay -= elapsed;
         } else {
            this.scrollHoldTime = 1000;
            this.scrollDelay = 25;
            int step = 1;
            // Long frames move several pixels at once: 60 ms gives 1 + 60 / 25 = 3 px.
            if(elapsed > 25) {
               step = 1 + elapsed / 25;
            }

            this.textOffset += this.textScrollDir * step;
            // A step can pass the end; the >= test still flips the direction.
            if(Math.abs(this.textOffset) == 0 || Math.abs(this.textOffset) >= this.textWidth - this.maxTextWidth) {
               this.textScrollDir *= -1;
            }
         }
      }

      onIconSprite.update(elapsed);
      offIconSprite.update(elapsed);
   }

   /**
    * Sums the per-character widths; an empty string gives 0.
    */
   private static int measureText(String text, TextFont font) {
      int width = 0;

      for(int i = 0; i < text.length(); ++i) {
         width += font.charWidth(text.charAt(i));
      }

      return width;
   }

   /**
    * Draws the award page chrome: logo and award icon centered at 28% of the screen height, page
    * buttons on both sides, the counter right-aligned at 34% and the label at 45%, clipped between
    * the frame edges so that the marquee scrolls inside them.
    */
   private void drawPageHeader(Graphics g) {
      g.setClip(0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getScreenHeight());
      this.layoutType = 1;
      logoSprite.paint(g, SoundCanvas.getCanvasWidth() / 2, SoundCanvas.getScreenHeight() * 28 / 100);
      if(GameData.awardUnlocked[currentPage]) {
         onIconSprite.paint(g, SoundCanvas.getCanvasWidth() / 2, SoundCanvas.getScreenHeight() * 28 / 100);
      } else {
         offIconSprite.paint(g, SoundCanvas.getCanvasWidth() / 2, SoundCanvas.getScreenHeight() * 28 / 100);
      }

      prevButton.paint(g, prevButtonWidth / 2 + 10, SoundCanvas.getScreenHeight() * 28 / 100);
      nextButton.paint(g, SoundCanvas.getCanvasWidth() - nextButtonWidth / 2 - 10, SoundCanvas.getScreenHeight() * 28 / 100);
      this.labelFont.drawString(g, pageCounterText, SoundCanvas.getCanvasWidth() - 8, SoundCanvas.getScreenHeight() * 34 / 100, Graphics.TOP | Graphics.RIGHT);
      g.setColor(0);
      g.setClip(frameSprite.getWidth(), 0, SoundCanvas.getCanvasWidth() - (frameSprite.getWidth() << 1), SoundCanvas.getScreenHeight());
      this.labelFont.drawString(g, this.currentLabel, prevButtonWidth + 10 + this.textOffset, SoundCanvas.getScreenHeight() * 45 / 100, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Defaults that every later initList applies.
    */
   public static void setFonts(TextFont primary, TextFont secondary, TextFont tertiary) {
      primaryFont = primary;
      secondaryFont = secondary;
      tertiaryFont = tertiary;
   }

   /**
    * Stores the arrows and measures each over all of its animations, keeping the largest height
    * plus 2 px; the sprites stay on their last animation until onShow resets them to 0.
    */
   public static void setScrollArrows(Sprite up, Sprite down) {
      upArrow = up;
      downArrow = down;
      upArrowMaxHeight = 0;

      for(int i = 0; i < up.getAnimationCount(); ++i) {
         up.setAnimation(i, -1, true);
         upArrowMaxHeight = Math.max(upArrowMaxHeight, up.getHeight() + 2);
      }

      downArrowMaxHeight = 0;

      for(int i = 0; i < down.getAnimationCount(); ++i) {
         down.setAnimation(i, -1, true);
         downArrowMaxHeight = Math.max(downArrowMaxHeight, down.getHeight() + 2);
      }

   }

   /**
    * Same measuring as setScrollArrows, but for widths; updatePageLabel and layout 3 use these
    * widths to keep text clear of the buttons.
    */
   public static void setPageButtons(Sprite prev, Sprite next) {
      prevButtonWidth = 0;
      nextButtonWidth = 0;

      for(int i = 0; i < prev.getAnimationCount(); ++i) {
         prev.setAnimation(i, -1, true);
         prevButtonWidth = Math.max(prevButtonWidth, prev.getWidth() + 2);
      }

      for(int i = 0; i < next.getAnimationCount(); ++i) {
         next.setAnimation(i, -1, true);
         nextButtonWidth = Math.max(nextButtonWidth, next.getWidth() + 2);
      }

      prevButton = prev;
      nextButton = next;
   }

   /**
    * Prepares the list for count items and clears everything from any earlier use. Arrays are
    * sized once here, so item indexes must stay below count; itemRowSpans exists only for layout 1
    * and subLists only for layout 3. It ends by applying the default fonts, the mode-3 presets and
    * a full-canvas anchor.
    */
   public final void initList(int layoutType, int count, int alignFlags) {
      this.layoutType = layoutType;
      this.focusIndex = -1;
      this.scrollPos = 0;
      this.scrollDirection = 0;
      this.alignFlags = alignFlags;
      this.scrollRemainder = 0;
      this.headerFlags = alignFlags;
      this.itemTypes = null;
      this.itemTypes = new int[count];
      // Allocated once per instance and kept on later calls.
      if(this.scanline == null) {
         this.scanline = new int[SoundCanvas.getCanvasWidth()];
      }

      // -1 marks each slot empty, so setItem skips removeItem and focus passes it by.
      for(int i = 0; i < count; ++i) {
         this.itemTypes[i] = -1;
      }

      this.itemLabels = null;
      this.itemLabels = new String[count];
      this.itemWrappedLines = null;
      this.itemWrappedLines = new String[count][];
      this.itemActions = null;
      this.itemActions = new int[count];
      this.itemStates = null;
      this.itemStates = new int[count];
      this.itemImages = null;
      this.itemImages = new Image[count][];
      this.itemSprites = null;
      this.itemSprites = new Sprite[count];
      this.itemCount = count;
      this.marqueeDir = 1;
      this.hasHeader = false;
      this.focusScrollDir = 1;
      this.itemLayout = null;
      this.itemLayout = new int[this.itemCount * 4];
      this.itemIconWidth = null;
      this.itemIconWidth = new int[this.itemCount];
      this.itemTextWidth = null;
      this.itemTextWidth = new int[this.itemCount];
      if(this.layoutType == 1) {
         this.itemRowSpans = null;
         this.itemRowSpans = new int[this.itemCount];
      }

      this.optionIconWidths = null;
      this.optionIconWidths = new int[this.itemCount];
      this.optionTextWidths = null;
      this.optionTextWidths = new int[this.itemCount];
      if(layoutType == 3) {
         this.subLists = null;
         this.subLists = new MenuList[count];
      }

      // No soft keys until setSoftKey is called.
      this.softKeyCodes[0] = -1;
      this.softKeyCodes[1] = -1;
      this.setItemFonts(primaryFont, secondaryFont, tertiaryFont);
      // Mode-3 presets; callers change them with setMode afterwards.
      this.setMode(3);
      this.anchorWidth = SoundCanvas.getCanvasWidth();
      this.anchorHeight = SoundCanvas.getScreenHeight();
      this.softkeyHeight = SoundCanvas.getSoftkeyBarHeight();
   }

   /**
    * Slot 0 is the select key, slot 1 the key that produces a result-0 event.
    */
   public final void setSoftKey(int keyCode, int slot) {
      this.softKeyCodes[slot] = keyCode;
   }

   /**
    * Applies a style preset. Modes 1, 2, 3, 5 and 7 set their flags; any other value keeps the
    * current flags but still updates padding and displayMode. Mode 5 also sets showScrollbar,
    * showOverlay and scanlines, which the other modes leave as they are; setFlags changes them.
    */
   public final void setMode(int mode) {
      // Screen 23 rebuilds its page label and layout first.
      if(this.screenType == 23) {
         this.updatePageLabel();
      }

      switch(mode) {
      case 1:
         this.drawBackground = true;
         this.compact = false;
         this.showTitleSprite = false;
         this.itemColor = 0;
         this.selectColor = 9486550;
         this.padded = false;
         this.autoScroll = true;
         break;
      case 2:
         this.drawBackground = false;
         this.compact = true;
         this.itemColor = 0;
         this.selectColor = 52479;
         this.padded = false;
         this.autoScroll = true;
         break;
      case 3:
         this.drawBackground = true;
         this.compact = false;
         this.showTitleSprite = true;
         this.itemColor = 0;
         this.selectColor = 52479;
         this.padded = false;
         this.autoScroll = true;
         break;
      case 5:
         this.drawBackground = true;
         this.compact = false;
         this.showTitleSprite = true;
         this.itemColor = 0;
         this.selectColor = 52479;
         this.padded = true;
         this.autoScroll = false;
         this.showScrollbar = true;
         this.showOverlay = true;
         this.scanlines = true;
         break;
      case 7:
         this.drawBackground = false;
         this.compact = false;
         this.showTitleSprite = true;
         this.itemColor = 0;
         this.selectColor = 52479;
         this.padded = true;
         this.autoScroll = false;
         break;
      default:
         break;
      }

      // Padded modes use 1 px margins inside the 8 px border that layout and paint reserve; other
      // modes use 12 by 16.
      if(this.padded) {
         this.padX = 1;
         this.padY = 1;
      } else {
         this.padX = 12;
         this.padY = 16;
      }

      this.displayMode = mode;
   }

   /**
    * A header exists when there is text or an icon; flags bit 1 centers it (see layoutHeader).
    */
   public final void setHeader(String text, Image icon, int flags) {
      this.hasHeader = text != null || icon != null;
      this.headerText = text;
      this.headerIcon = icon;
      this.headerFlags = flags;
   }

   /**
    * Passing a null icon to setHeader leaves hasHeader false for a header made of a sprite only,
    * so it is set again here.
    */
   public final void setHeaderSprite(String text, Sprite sprite, int flags) {
      this.setHeader(text, null, flags);
      this.hasHeader |= sprite != null;
      this.headerSprite = sprite;
   }

   /**
    * Fills a slot; an occupied slot is emptied first, which may move focus. Sizes come from the
    * next layout.
    */
   public final void setItem(int index, int type, String label, Image[] images, int action) {
      if(this.itemTypes[index] != -1) {
         this.removeItem(index);
      }

      this.itemTypes[index] = type;
      this.itemActions[index] = action;
      this.itemImages[index] = images;
      this.itemLabels[index] = label;
   }

   public final void setItemSprite(int index, int type, String label, Sprite sprite, int action) {
      this.setItem(index, type, label, null, action);
      this.itemSprites[index] = sprite;
   }

   /**
    * Makes an option item (type 5). The option arrays are created on first use with itemCount
    * entries, the option resets to 0, and the count is the larger of labels and icons. Key and
    * pointer input take the index modulo optionCount, so the count must be above 0 before the item
    * can be cycled.
    */
   public final void setOptionItem(int index, String label, Image[] images, String[] options, Image[] optionIcons, int action) {
      this.setItem(index, 5, label, images, action);
      if(this.optionIndex == null) {
         this.optionIndex = new int[this.itemCount];
         this.optionCount = new int[this.itemCount];
      }

      this.optionIndex[index] = 0;
      this.optionCount[index] = options != null?options.length:0;
      if(this.optionLabels == null) {
         this.optionLabels = new String[this.itemCount][];
      }

      this.optionLabels[index] = options;
      this.optionCount[index] = Math.max(this.optionCount[index], optionIcons != null?optionIcons.length:0);
      if(this.optionImages == null) {
         this.optionImages = new Image[this.itemCount][];
      }

      this.optionImages[index] = optionIcons;
      // optionSprites is created even for image-only options, so paintValue and removeItem can
      // index it.
      if(this.optionSprites == null) {
         this.optionSprites = new Sprite[this.itemCount];
      }

   }

   /**
    * Option item whose icon is a sprite; the option index selects the sprite's animation in
    * paintValue, so its animation count also counts as options.
    */
   public final void setOptionItemSprite(int index, String label, Sprite sprite, String[] options, Sprite optionSprite, int action) {
      this.setOptionItem(index, label, null, options, null, action);
      this.optionCount[index] = Math.max(this.optionCount[index], optionSprite != null?optionSprite.getAnimationCount():0);
      this.itemSprites[index] = sprite;
      this.optionSprites[index] = optionSprite;
   }

   /**
    * A null list clears the slot. subLists only exists for layout 3.
    */
   public final void setSubList(int index, MenuList list) {
      if(this.itemTypes[index] != -1) {
         this.removeItem(index);
      }

      if(list != null) {
         this.itemTypes[index] = 7;
      } else {
         this.itemTypes[index] = -1;
      }

      this.subLists[index] = list;
   }

   /**
    * Empties a slot. If it had focus, focus moves to the next focusable item, or to the previous
    * one when the next would wrap back to an earlier index: with items 0..4 focusable and 4
    * removed, the next is 0, so 3 is taken.
    */
   public final void removeItem(int index) {
      int type = this.itemTypes[index];
      if(type != -1 && this.focusIndex == index) {
         this.focusIndex = this.nextFocusable(index);
         if(this.focusIndex < index) {
            this.focusIndex = this.prevFocusable(index);
         }
      }

      if(this.itemImages != null) {
         this.itemImages[index] = null;
      }

      if(this.optionImages != null) {
         this.optionImages[index] = null;
      }

      if(this.itemSprites != null) {
         this.itemSprites[index] = null;
      }

      if(this.optionSprites != null) {
         this.optionSprites[index] = null;
      }

      this.itemLabels[index] = null;
      this.itemWrappedLines[index] = null;
      this.itemTypes[index] = -1;
      if(this.optionLabels != null) {
         this.optionLabels[index] = null;
      }

      if(this.subLists != null) {
         this.subLists[index] = null;
      }

   }

   /**
    * Called by a layout-3 parent to give a sub-list the parent's content area.
    */
   private void setAnchor(int x, int y, int width, int height, int softkeys) {
      this.anchorX = x;
      this.anchorY = y;
      this.anchorWidth = width;
      this.anchorHeight = height;
      this.softkeyHeight = softkeys;
   }

   /**
    * A null font keeps the current one; the heights are cached for layout.
    */
   public final void setItemFonts(TextFont label, TextFont value, TextFont detail) {
      if(label != null) {
         this.labelFont = label;
         this.labelFontHeight = label.getHeight();
      }

      if(value != null) {
         this.valueFont = value;
         this.valueFontHeight = value.getHeight();
      }

      if(detail != null) {
         this.detailFont = detail;
         this.detailFontHeight = detail.getHeight();
      }

   }

   /**
    * Runs a measuring layout with unbounded height and returns the width the list needs. Layout 3
    * takes its widest sub-list plus side buttons and margins; other layouts add back the unused
    * part of the content width: areaWidth 192, contentWidth 168 and widest row 120 give 192 - 48 =
    * 144. The header width is a lower bound unless compact.
    */
   public final int preferredWidth(int width) {
      this.layout(width, Integer.MAX_VALUE, true);
      int headerWidth = 0;
      if(!this.compact) {
         headerWidth = Math.max(0, this.headerTextWidth + this.headerIconWidth);
      }

      int result;
      if(this.layoutType == 3) {
         if(this.padded) {
            width -= 8;
         }

         int sideWidth = this.hasSideButtons?prevButtonWidth + nextButtonWidth:0;
         int inset = sideWidth + (this.padX << 1);
         int maxWidth = 0;

         for(int i = 0; i < this.itemCount; ++i) {
            MenuList sub;
            if((sub = this.subLists[i]) != null) {
               maxWidth = Math.max(maxWidth, sub.preferredWidth(width - inset));
            }
         }

         result = Math.max(headerWidth, maxWidth + inset);
      } else {
         int maxItemWidth = 0;

         for(int i = 0; i < this.itemCount; ++i) {
            maxItemWidth = Math.max(maxItemWidth, this.itemLayout[i * 4 + 2]);
         }

         result = Math.max(headerWidth, this.areaWidth - (this.contentWidth - maxItemWidth));
      }

      if(this.padded) {
         result += 8;
      }

      return result;
   }

   /**
    * Measuring counterpart of preferredWidth. Layout 3 returns the tallest sub-list plus the
    * header; others take away the unused visible space, rounding the shown part down to whole
    * lines or rows: visibleHeight 200, content 300 and 46 px rows show 184, so the result is
    * areaHeight - 16.
    */
   public final int preferredHeight(int width, int height) {
      this.layout(width, height, true);
      int result;
      if(this.layoutType == 3) {
         if(this.padded) {
            width -= 8;
            height -= 8;
         }

         int sideWidth = this.hasSideButtons?prevButtonWidth + nextButtonWidth:0;
         int inset = sideWidth + (this.padX << 1);
         int headerBlockHeight = this.getHeaderHeight();
         int maxHeight = 0;

         for(int i = 0; i < this.itemCount; ++i) {
            MenuList sub;
            if((sub = this.subLists[i]) != null) {
               maxHeight = Math.max(maxHeight, sub.preferredHeight(width - inset, height - headerBlockHeight));
            }
         }

         result = maxHeight + headerBlockHeight;
      } else {
         int shown = Math.min(this.visibleHeight, this.contentTotalHeight);
         if(this.layoutType == 1) {
            int lineHeight = this.valueFontHeight;
            shown = shown / lineHeight * lineHeight;
         } else if(this.layoutType == 0) {
            int rowHeight = this.rowHeight;
            shown = shown / rowHeight * rowHeight;
         }

         result = this.areaHeight - (this.visibleHeight - shown);
      }

      if(this.padded) {
         result += 8;
      }

      return result;
   }

   /**
    * Full layout, which also restarts scrolling and normalises focus.
    */
   public final void setSize(int width, int height) {
      this.layout(width, height, false);
   }

   /**
    * Computes widths, content origin and all item geometry. Padded lists lose 4 px on each side.
    * With measureOnly the method stops after the item pass, leaving focus and scroll untouched,
    * and the header and item texts are kept so that a later real layout can still wrap them.
    */
   private void layout(int width, int height, boolean measureOnly) {
      if(this.padded) {
         width -= 8;
         height -= 8;
      }

      // Layouts other than 1 take 80% of the canvas width minus part of the end cap, whatever
      // width is passed; layout 1 uses the given width, less an arrow column in modes 2 and 5
      // except on screens 24 and 25.
      if(this.layoutType != 1) {
         int inset = 0;
         if(borderParts[2] != null) {
            inset = borderParts[2].getWidth() / 3 + 8;
         }

         this.areaWidth = SoundCanvas.getCanvasWidth() * 80 / 100 - inset;
      } else {
         this.areaWidth = width;
         if((this.displayMode == 5 || this.displayMode == 2) && this.screenType != 24 && this.screenType != 25) {
            this.areaWidth -= upArrow.getWidth();
         }
      }

      this.areaHeight = height;
      // Side buttons appear only when more than one tab exists.
      if(this.layoutType == 3) {
         int subCount = 0;

         for(int i = 0; i < this.subLists.length; ++i) {
            subCount += this.subLists[i] != null?1:0;
         }

         this.hasSideButtons = subCount > 1;
      }

      this.contentWidth = this.areaWidth - (this.padX << 1);
      // With border sprites, layout-0 rows are a whole number of middle tiles centered on the
      // canvas: a 240 px canvas with 20 px tiles and contentWidth 212 fits 10 tiles, so contentX
      // is (240 - 200) / 2 = 20.
      if(this.layoutType == 0) {
         if(borderParts[1] != null) {
            this.contentWidth = this.areaWidth + borderParts[1].getWidth();
            int tiles = this.contentWidth / borderParts[1].getWidth();
            this.contentX = SoundCanvas.getCanvasWidth() - tiles * borderParts[1].getWidth() >> 1;
         } else {
            this.contentX = SoundCanvas.getCanvasWidth() - this.contentWidth >> 1;
         }
      } else {
         this.contentX = this.padX;
      }

      // Side buttons narrow the content and push it right by the left button's width.
      if(this.layoutType == 3 && this.hasSideButtons) {
         this.contentWidth -= prevButtonWidth + nextButtonWidth;
         this.contentX += prevButtonWidth;
      }

      // Header first, because item layout starts below getHeaderHeight.
      this.layoutHeader(measureOnly);
      this.layoutItems(measureOnly);
      if(measureOnly) {
         return;
      }

      // setFocus needs this to center the focused row.
      if(this.layoutType == 0) {
         this.rowsPerPage = this.visibleHeight / this.rowHeight;
      }

      // Normalises focus: a focusable index stays; otherwise next-then-previous lands on the last
      // focusable item before it, wrapping. With item 0 unfocusable and items 1 and 2 focusable, 0
      // becomes 2.
      if(this.focusIndex == -1) {
         this.focusIndex = 0;
      }

      this.focusIndex = this.nextFocusable(this.focusIndex);
      if(this.focusIndex != -1) {
         this.focusIndex = this.prevFocusable(this.focusIndex);
      }

      // Scroll restarts at the top, then setFocus brings the focused row into view.
      this.scrollPos = 0;
      if(this.focusIndex != -1) {
         this.setFocus(this.focusIndex);
      }

      this.lastX = Integer.MAX_VALUE;
      this.lastY = Integer.MAX_VALUE;
      // Arrow size for pointer hit areas, taken once from downArrow.
      if(this.arrowHeight == 0) {
         this.arrowHeight = downArrow.getHeight();
         this.arrowWidth = downArrow.getWidth();
      }
   }

   /**
    * Lays out at the new size, then stores the origin for paintAll and for pointer input.
    */
   public final void setOriginAndSize(int x, int y, int width, int height) {
      this.setSize(width, height);
      this.originX = x;
      this.originY = y;
      this.lastX = x;
      this.lastY = y;
   }

   /**
    * Resets transient state when the list is shown: soft keys and sub-list, scroll motion, header
    * marquee and arrow animations. On the ranking screen (22) it scrolls so that grade + 1 lines
    * end at the bottom: grade 9 with 20 px lines and 120 px visible gives 200 - 120 = 80, clamped
    * to 0 for short lists.
    */
   public final void onShow() {
      this.refreshSelection();
      this.scrollDirection = 0;
      this.marqueeTime = 0;
      upArrow.setAnimation(0, -1, true);
      downArrow.setAnimation(0, -1, true);
      if(this.screenType == 23) {
         this.updatePageLabel();
      }

      if(this.screenType == 22) {
         this.scrollPos = (GameData.grade + 1) * this.valueFontHeight - this.visibleHeight;
         if(this.scrollPos < 0) {
            this.scrollPos = 0;
         }
      }

   }

   /**
    * Advances one frame of elapsed milliseconds and returns the pending event or null; layout 3
    * with a focused tab returns what the focused sub-list's update returns instead. The returned
    * array is reused, so callers read it before the next input is handled.
    */
   public final int[] update(int elapsed) {
      // Background tiles move only once initSpinner has created them.
      if(tilePositions != null) {
         scrollTiles(elapsed);
      }

      // Screen 14 animates its highlight and selection sprites at half rate.
      if(borderParts[0] != null) {
         if(this.screenType == 14) {
            if(this.animTick % 2 == 0) {
               for(int i = 0; i < 3; ++i) {
                  highlightParts[i].update(elapsed);
               }
            }
         } else {
            for(int i = 0; i < 3; ++i) {
               highlightParts[i].update(elapsed);
            }
         }
      }

      if(this.screenType == 14) {
         if(selectionSprite != null && this.animTick % 2 == 0) {
            selectionSprite.update(elapsed);
         }

         ++this.animTick;
      }

      if(this.screenType == 23) {
         this.animate(elapsed);
      }

      if(overlaySprite != null) {
         overlaySprite.update(elapsed);
      }

      // Line scrolling runs at one line per 300 ms. With 15 px lines and 50 ms elapsed, step = 50
      // * 15 / 300 = 2 px, and 2 * 300 / 15 = 40 ms are used up, leaving 10 ms for the next frame.
      if(this.scrollDirection != 0 && this.contentTotalHeight > this.visibleHeight) {
         this.scrollRemainder += elapsed;
         int step = this.scrollRemainder * this.valueFontHeight / 300;
         this.scrollRemainder -= step * 300 / this.valueFontHeight;
         if(this.scrollDirection == 2) {
            this.scrollPos -= step;
         } else if(this.scrollDirection == 1) {
            this.scrollPos += step;
         }

         // A key released before the first step (state 2) still scrolls once and then stops;
         // otherwise scrolling goes on until release.
         if(this.scrollState == 2) {
            this.scrollDirection = 0;
         } else {
            this.scrollState = 1;
         }

         // Clamps to the scrollable range.
         this.scrollPos = Math.max(this.scrollPos, 0);
         this.scrollPos = Math.min(this.scrollPos, this.contentTotalHeight - this.visibleHeight);
      }

      if(this.hasHeader) {
         this.animateHeader(elapsed);
      }

      for(int i = 0; i < this.itemCount; ++i) {
         this.animateItem(i, elapsed);
      }

      upArrow.update(elapsed);
      downArrow.update(elapsed);
      // In layout 1 each arrow shows animation 2 while scrolling its way and 0 otherwise; in other
      // layouts a one-shot press animation returns to 0 once it ends.
      if(this.layoutType == 1) {
         int upAnimation;
         if((upAnimation = this.scrollDirection == 2?2:0) != upArrow.animation) {
            upArrow.setAnimation(upAnimation, -1, true);
         }

         int downAnimation;
         if((downAnimation = this.scrollDirection == 1?2:0) != downArrow.animation) {
            downArrow.setAnimation(downAnimation, -1, true);
         }
      } else {
         if(upArrow.isFinished()) {
            upArrow.setAnimation(0, -1, true);
         }

         if(downArrow.isFinished()) {
            downArrow.setAnimation(0, -1, true);
         }
      }

      if(this.screenType == 14 || this.screenType == 23) {
         prevButton.update(elapsed);
         nextButton.update(elapsed);
      }

      if(this.layoutType == 3 && this.focusIndex != -1) {
         return this.subLists[this.focusIndex].update(elapsed);
      } else if(this.eventPending) {
         this.eventPending = false;
         return this.pendingEvent;
      } else {
         return null;
      }
   }

   /**
    * Draws the list with its top-left at x, y. Item geometry is recomputed first; then the
    * background or frame, title, header, the items for the layout, the scroll arrows and the
    * overlay are drawn, and the caller's clip is restored at the end. The arrow rectangles,
    * frameTop, frameBottom, lastX and lastY recorded here are what handlePointer tests against.
    */
   public final void paint(Graphics g, int x, int y) {
      this.layoutItems(false);
      // Matches the 8 px border that layout reserves for padded lists.
      if(this.padded) {
         x += 4;
         y += 4;
      }

      if(this.screenType == 8) {
         y += 8;
      }

      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int headerX = 0;
      int headerY = 0;
      int headerWidth = 0;
      int headerBlockHeight = 0;
      int startX = x;
      int width = this.areaWidth;
      int height = this.areaHeight;
      // A compact header sits at the anchor rectangle rather than at the list's origin.
      if(this.hasHeader) {
         if(this.compact) {
            headerX = this.anchorX;
            headerY = this.anchorY;
            headerWidth = this.anchorWidth;
         } else {
            headerX = x;
            headerY = y;
            headerWidth = this.areaWidth;
         }

         headerBlockHeight = this.getHeaderHeight();
      }

      // Mode 5 draws a frame around the list, 32 px wider and 8 px taller than the area, growing
      // by the header height plus 24 px on screen 13; screens 7, 8 and 28 get a plain fill, and
      // other screens the tiled background.
      if(this.screenType == 23 || this.drawBackground) {
         g.setClip(0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getScreenHeight());
         if(this.displayMode == 5) {
            if(this.screenType == 13 || this.screenType == 24 || this.screenType == 25 || this.screenType == 19) {
               paintBackground(g);
            }

            int extra = 0;
            if(this.screenType == 13) {
               extra = this.getHeaderHeight() + 24;
            }

            this.paintFrame(g, SoundCanvas.getCanvasWidth() >> 1, y, width + 32, height + 8 + extra);
         } else if(this.screenType != 8 && this.screenType != 7 && this.screenType != 28) {
            paintBackground(g);
         } else {
            fillWhite(g, 0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getScreenHeight());
         }
      }

      // The title sprite uses animation 1 on the main screen (screen 0, layout 0) and 0 elsewhere;
      // a hint sprite goes under it except on screens 0 and 23.
      if(this.hasHeader && this.displayMode != 5 && this.showTitleSprite) {
         if(titleSprite != null) {
            if(this.screenType == 0 && this.layoutType == 0) {
               titleSprite.setAnimation(1, 0, true);
            } else {
               titleSprite.setAnimation(0, 0, true);
            }

            titleSprite.paint(g, SoundCanvas.getCanvasWidth() >> 1, headerY);
         }

         if(this.screenType != 0 && this.screenType != 23) {
            hintSprite.paint(g, SoundCanvas.getCanvasWidth() >> 1, headerY + hintSprite.getPivotY() + 8);
         }
      }

      int contentTop = y;
      if(this.hasHeader) {
         // The main screen shows the logo image in place of the header text.
         if(this.screenType == 0 && this.layoutType == 0 && this.displayMode != 5) {
            g.drawImage(logoImage, SoundCanvas.getCanvasWidth() - logoImage.getWidth() >> 1, headerY + 4, Graphics.TOP | Graphics.LEFT);
         } else {
            g.setClip(headerX + this.centerOffsetX, headerY, headerWidth, this.getHeaderHeight());
            this.paintHeader(g, SoundCanvas.getCanvasWidth() >> 1, headerY, headerBlockHeight);
         }

         contentTop += this.getHeaderHeight();
      }

      g.setClip(x, contentTop, this.areaWidth, this.areaHeight - this.getHeaderHeight());
      // alignFlags bit 2 centers short content vertically: 100 px of content in 160 px moves down
      // 30.
      if((this.alignFlags & 2) != 0 && this.contentTotalHeight < this.visibleHeight && this.layoutType != 3) {
         y += this.visibleHeight - this.contentTotalHeight >> 1;
      }

      // Layout 1 draws a frame behind the text from one and a half up-arrow heights above the
      // content (on screen 23 a further 16 px less half an arrow higher), kept at 0 or below the
      // header and reaching the soft-key bar.
      if(this.layoutType == 1 && this.displayMode != 5 && this.screenType != 7) {
         int frameY = this.contentY - (upArrowMaxHeight >> 1) - upArrowMaxHeight;
         if(this.screenType == 23) {
            frameY -= 16 - (upArrowMaxHeight >> 1);
         }

         int frameBottomY = SoundCanvas.getScreenHeight() - SoundCanvas.getSoftkeyBarHeight();
         if(frameY <= 0) {
            frameY = 0;
         } else if(frameY < headerY + headerBlockHeight) {
            frameY = headerY + headerBlockHeight;
         }

         this.paintFrame(g, SoundCanvas.getCanvasWidth() >> 1, frameY, SoundCanvas.getCanvasWidth() * 2, frameBottomY - frameY);
      }

      // Rows are drawn from last to first, so each row paints over the one below it, and only rows
      // lying wholly inside visibleHeight are drawn.
      if(this.layoutType == 0) {
         this.frameTop = SoundCanvas.getScreenHeight();
         this.frameBottom = -1;

         for(int i = this.itemCount - 1; i >= 0; --i) {
            int itemWidth = this.itemLayout[i * 4 + 2];
            int itemHeight = this.itemLayout[i * 4 + 3];
            int itemX = x + this.contentX + this.itemLayout[i * 4 + 0];
            int itemY;
            if(this.screenType != 8) {
               // The rows that fit are centered vertically: 200 px visible with 46 px rows fits 4,
               // leaving (200 - 184) / 2 = 8 px above.
               int fitCount = 0;
               if(itemHeight > 0) {
                  fitCount = this.visibleHeight / itemHeight;
               }

               if(fitCount > this.itemCount) {
                  fitCount = this.itemCount;
               }

               int centerOffset = (this.visibleHeight - fitCount * itemHeight) / 2;
               itemY = this.itemLayout[i * 4 + 1] - this.scrollPos + centerOffset;
               // Each row takes border style i % 4, so styles repeat every four rows.
               if(borderParts[0] != null) {
                  for(int part = 0; part < 3; ++part) {
                     borderParts[part].setAnimation(i % 4, 0, false);
                  }
               }
            } else {
               int fitCount = 0;
               int centerOffset = 0;
               if(this.screenType != 8) {
                  if(itemHeight > 0) {
                     fitCount = this.visibleHeight / itemHeight;
                  }

                  if(fitCount > this.itemCount) {
                     fitCount = this.itemCount;
                  }

                  centerOffset = (this.visibleHeight - fitCount * itemHeight) / 2;
               }

               itemY = this.itemLayout[i * 4 + 1] - this.scrollPos + centerOffset;
            }

            if(itemY >= 0 && itemY + itemHeight <= this.visibleHeight) {
               int drawY = itemY + (y + this.contentY);
               if(itemHeight > 0) {
                  if(borderParts[2] != null) {
                     this.itemTextWidth[i] = borderParts[2].getWidth() + borderParts[1].getWidth() - 16;
                  } else if(this.screenType == 8) {
                     if(this.screenType >= 15 && this.screenType <= 18 && lockOverlay != null) {
                        this.itemTextWidth[i] = this.contentWidth - this.contentX - 32 - lockOverlay.getWidth();
                     }

                     // On screen 8 without border sprites no row bars are drawn, so the row bounds
                     // that place the arrows are collected here instead of in paintRowBorder.
                     if(drawY < this.frameTop) {
                        this.frameTop = drawY;
                     }

                     int drawBottom;
                     if((drawBottom = drawY + itemHeight) > this.frameBottom) {
                        this.frameBottom = drawBottom;
                     }
                  }

                  g.setClip(x + this.contentX, y + this.contentY, this.contentWidth, this.visibleHeight);
                  this.paintItem(g, i, itemX, drawY, itemWidth, itemHeight);
               }
            }
         }
      } else if(this.layoutType == 1) {
         if(this.screenType == 23) {
            this.drawPageHeader(g);
            int itemX = this.contentX + this.itemLayout[0];
            int itemY = this.contentY + this.itemLayout[1] - this.scrollPos;
            int itemWidth = this.itemLayout[2];
            // Screen 23 draws only the current page's item, found at pageItemOffset +
            // currentPage.
            int itemHeight = this.itemLayout[(pageItemOffset + currentPage) * 4 + 3];
            if(itemY + itemHeight >= this.contentY && itemY < this.contentY + this.visibleHeight) {
               g.setClip(x + this.contentX, y + this.contentY, this.contentWidth, this.visibleHeight + 1);
               this.paintItem(g, pageItemOffset + currentPage, x + itemX, y + itemY, itemWidth, itemHeight);
            }
         } else {
            // Only items overlapping the visible band are drawn; in mode 5 without compactMode
            // rows move up by half a frame tile.
            for(int i = 0; i < this.itemCount; ++i) {
               int itemX = this.contentX + this.itemLayout[i * 4 + 0];
               int itemY = this.contentY + this.itemLayout[i * 4 + 1] - this.scrollPos;
               int itemWidth = this.itemLayout[i * 4 + 2];
               int itemHeight = this.itemLayout[i * 4 + 3];
               int clipTop = this.contentY;
               if(this.displayMode == 5 && !this.compactMode) {
                  clipTop -= frameSprite.getHeight() >> 1;
                  itemY -= frameSprite.getHeight() >> 1;
               }

               if(itemY + itemHeight >= this.contentY && itemY < this.contentY + this.visibleHeight) {
                  g.setClip(x + this.contentX, y + clipTop, this.contentWidth, this.visibleHeight + 1);
                  this.paintItem(g, i, x + itemX, y + itemY, itemWidth, itemHeight);
               }
            }
         }
      } else if(this.layoutType == 3) {
         this.paintSubList(g, x, y);
      }

      // Arrows show when there is more content that way or while a press animation (1) plays;
      // layout 0 always shows both.
      boolean canScrollUp = this.scrollPos > 0;
      boolean canScrollDown = this.scrollPos + this.visibleHeight < this.contentTotalHeight;
      int downArrowY = 0;
      boolean showUp;
      boolean showDown;
      if(this.layoutType == 0 && this.screenType == 8) {
         showDown = showUp = !(this.layoutType != 0 && this.visibleHeight >= this.contentTotalHeight);
      } else {
         if(this.layoutType == 0) {
            canScrollDown = true;
            canScrollUp = true;
         }

         showUp = canScrollUp | upArrow.animation == 1;
         showDown = canScrollDown | downArrow.animation == 1;
      }

      if(showUp) {
         int arrowX = x + this.arrowOffsetX;
         int arrowY = y + this.arrowOffsetY;
         int gap = 0;
         // Outside screen 8, the layout-0 up arrow sits 8 px above the top row bar; if that
         // reaches the logo it moves 7 px lower and the gap used for the down arrow becomes 1 px.
         if(this.layoutType == 0) {
            gap = 8;
            arrowY = this.frameTop - (upArrow.getHeight() - upArrow.getPivotY() + 8);
         }

         if(this.screenType != 8) {
            if(this.layoutType == 0) {
               if(arrowY <= logoImage.getHeight()) {
                  arrowY += gap - 1;
                  gap = 1;
               }
            } else if(this.layoutType == 1) {
               ++arrowY;
            }

            // Screen 23 and mode 5 put the arrows at the right edge of the area, pulled back
            // inside the screen if they would cross it.
            if(this.screenType == 23 || this.displayMode == 5) {
               arrowX = 1 + startX + width - 4;
               int screenWidth = SoundCanvas.getCanvasWidth();
               if(arrowX + upArrow.getWidth() >= screenWidth) {
                  arrowX = screenWidth - upArrow.getWidth() + upArrow.getPivotX() - 2;
               }

               arrowY = y + this.contentY + 2;
            }
         }

         // Layout 0 places the down arrow below the bottom row bar by the same gap.
         if(this.layoutType == 0) {
            downArrowY = this.frameBottom + downArrow.getPivotY() + gap;
            arrowY -= upArrow.getPivotY();
         }

         // Rectangles are kept relative to x, y for pointer hit tests.
         int arrowLeft = arrowX - (upArrow.getWidth() >> 1);
         this.arrowLeftX = arrowLeft - x;
         this.topArrowY = arrowY - y;
         g.setClip(arrowLeft, arrowY, upArrow.getWidth(), upArrow.getHeight());
         upArrow.paint(g, arrowLeft + upArrow.getPivotX(), arrowY + upArrow.getPivotY());
      }

      if(showDown) {
         int arrowX = x + this.arrowOffsetX;
         int arrowY = y + this.bottomArrowOffsetY - 8;
         if(this.screenType != 23 && this.displayMode != 5) {
            if(this.layoutType == 0) {
               arrowY = downArrowY;
            }
         } else {
            arrowX = 1 + startX + width - 4;
            int screenWidth = SoundCanvas.getCanvasWidth();
            if(arrowX + downArrow.getWidth() >= screenWidth) {
               arrowX = screenWidth - downArrow.getWidth() + downArrow.getPivotX() - 2;
            }

            arrowY = y + this.contentY + this.visibleHeight - 8;
         }

         int arrowLeft = arrowX - (downArrow.getWidth() >> 1);
         this.arrowLeftX = arrowLeft - x;
         this.bottomArrowY = arrowY - this.arrowHeight / 2 - y;
         g.setClip(arrowLeft, arrowY - downArrow.getHeight(), downArrow.getWidth(), downArrow.getHeight() << 1);
         downArrow.paint(g, arrowLeft + downArrow.getPivotX(), arrowY);
      }

      // In portrait the overlay goes where paintFrame computed; in landscape paintFrame draws it
      // itself.
      if(overlaySprite != null && this.showOverlay && SoundCanvas.getCanvasWidth() < SoundCanvas.getScreenHeight()) {
         g.setClip(0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getScreenHeight());
         overlaySprite.paint(g, overlayX, overlayY);
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
      this.lastX = x;
      this.lastY = y;
   }

   /**
    * Draws a layout-3 list as a tab screen: four tab slots with the focused one marked, page
    * buttons, and the focused tab's rows at a fixed 46 px pitch with rank badges and scroll
    * arrows. The grid, row and arrow geometry stored here is what handlePointer tests in layout 3.
    * focusIndex must name an existing sub-list.
    */
   public final void paintMenu(Graphics g, int x, int y) {
      if(this.padded) {
         x += 4;
         y += 4;
      }

      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int headerX = 0;
      int headerY = 0;
      int headerWidth = 0;
      int headerBlockHeight = 0;
      MenuList subList = this.subLists[this.focusIndex];
      if(this.hasHeader) {
         if(this.compact) {
            headerX = this.anchorX;
            headerY = this.anchorY;
            headerWidth = this.anchorWidth;
         } else {
            headerX = x;
            headerY = y;
            headerWidth = this.areaWidth;
         }

         headerBlockHeight = this.getHeaderHeight();
      }

      if(this.drawBackground) {
         g.setClip(0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getScreenHeight());
         paintBackground(g);
      }

      if(this.hasHeader && this.showTitleSprite) {
         titleSprite.setAnimation(0, 0, true);
         titleSprite.paint(g, SoundCanvas.getCanvasWidth() >> 1, 0);
      }

      if(this.hasHeader) {
         g.setClip(headerX + this.centerOffsetX, headerY, headerWidth, this.getHeaderHeight());
         this.subLists[this.focusIndex].paintHeader(g, SoundCanvas.getCanvasWidth() >> 1, headerY, headerBlockHeight);
      }

      g.setClip(0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getScreenHeight());
      // Four cells with 8 px gaps, centered on the canvas.
      this.cellSize = slotBackgrounds[0].getWidth();
      this.cellPitch = this.cellSize + 8;
      this.gridY = titleSprite.getHeight() + 8;
      int rowWidth = this.cellPitch << 2;
      this.gridX = (SoundCanvas.getCanvasWidth() - rowWidth >> 1) + slotBackgrounds[0].getPivotX() + 4;
      int logoY = this.gridY + slotBackgrounds[0].getPivotY() + 16;
      logoSprite.paint(g, SoundCanvas.getCanvasWidth() >> 1, logoY);

      for(int slot = 0; slot < 4; ++slot) {
         slotBackgrounds[slot].paint(g, this.gridX + this.cellPitch * slot, this.gridY + slotBackgrounds[0].getPivotY());
         slotIcons[slot].paint(g, this.gridX + this.cellPitch * slot, this.gridY + slotBackgrounds[0].getPivotY());
      }

      selectionSprite.paint(g, this.gridX + this.cellPitch * this.focusIndex, this.gridY + slotBackgrounds[0].getPivotY());
      this.slotRowY = this.gridY + slotBackgrounds[0].getPivotY();
      prevButton.paint(g, prevButton.getPivotX() + 1, this.slotRowY);
      nextButton.paint(g, SoundCanvas.getCanvasWidth() - nextButton.getPivotX(), this.slotRowY);
      int listTop = logoY + logoSprite.getHeight() - logoSprite.getPivotY();
      int listHeight = SoundCanvas.getScreenHeight() - listTop - SoundCanvas.getSoftkeyBarHeight();
      // Rows with height 0 are hidden and do not count.
      int shownCount = subList.itemCount;

      for(int i = 0; i < subList.itemCount; ++i) {
         if(subList.itemLayout[i * 4 + 3] <= 0) {
            --shownCount;
         }
      }

      // If every shown row fits, no arrow space is kept; otherwise room for two arrows is
      // reserved: with 300 px, 6 rows and 20 px arrows, (300 - 56) / 46 = 5 rows.
      int arrowSpace = (upArrowMaxHeight + 8) * 2;
      int rows;
      if(listHeight / 46 > shownCount) {
         rows = shownCount;
      } else {
         rows = (listHeight - arrowSpace) / 46;
         if(rows > shownCount) {
            rows = shownCount;
         }
      }

      // Centers the block of rows in the list area; rows are then drawn upward from just below
      // this point.
      int listBottom = listHeight - (listHeight + arrowSpace - rows * 46) / 2 + listTop - 8;
      int first;
      // The first row keeps the sub-list's focus in the middle, clamped to the list: focus 5 of 6
      // items with 5 rows gives 3, clamped to 1.
      if((first = subList.focusIndex - rows / 2) < 0) {
         first = 0;
      } else if(first > subList.itemCount - rows) {
         first = subList.itemCount - rows;
      }

      int rowY = listBottom + 8 + 4;
      int rowXOffset = subList.itemCount + 14;
      this.visibleRows = rows;
      this.firstRowY = rowY - 46 * (rows - 1);
      this.rowPitch = 46;
      this.firstRow = first;

      // Bottom to top, so upper rows paint over lower ones; hidden rows leave no gap.
      for(int row = rows - 1; row >= 0; --row) {
         int index = first + row;
         if(subList.itemLayout[index * 4 + 3] > 0) {
            subList.itemTextWidth[index] = this.contentWidth;
            if(borderParts[0] != null) {
               for(int part = 0; part < 3; ++part) {
                  borderParts[part].setAnimation(index % 4, 0, false);
               }
            }

            int itemX = rowXOffset + this.contentX + subList.itemLayout[index * 4 + 0] - 8;
            subList.paintItem(g, index, itemX, rowY, this.contentWidth, 46);
            int focusShift = 0;
            // The focused row is drawn shifted by paintItem, so its badge moves by the same
            // amount.
            if(index == subList.focusIndex) {
               focusShift = borderParts[1].getWidth() - borderParts[0].getPivotX() - 8;
            }

            // Medal values 1..3 pick itemBadges[value - 1]. Each tab owns 6 entries in
            // GameData.levelRanks.
            if(GameData.levelRanks[this.focusIndex * 6 + index] > 0) {
               itemBadges[GameData.levelRanks[this.focusIndex * 6 + index] - 1].paint(g, itemX - focusShift + subList.areaWidth - (itemBadges[GameData.levelRanks[this.focusIndex * 6 + index] - 1].getWidth() >> 1), rowY + (focusShift >> 2) + 23);
            }

            rowY -= 46;
         }
      }

      // Both arrows are always drawn, at the top and bottom of the list area; their hit areas both
      // use the up arrow's size.
      int upX = x + this.arrowOffsetX;
      int upY = listTop + upArrow.getPivotY() + 8;
      this.upArrowLeft = upX - upArrow.getPivotX();
      this.upArrowTop = upY - upArrow.getPivotY();
      this.upArrowWidth = upArrow.getWidth();
      this.upArrowHeight = upArrow.getHeight();
      int arrowLeft = upX - (upArrow.getWidth() >> 1);
      int upTop = upY - (upArrow.getHeight() >> 1);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      upArrow.paint(g, arrowLeft + upArrow.getPivotX(), upTop + upArrow.getPivotY());
      int downY = listTop + listHeight - upArrow.getHeight() / 2;
      this.downArrowTop = downY - downArrow.getPivotY();
      int downTop = downY - (downArrow.getHeight() >> 1);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      downArrow.paint(g, arrowLeft + downArrow.getPivotX(), downTop + downArrow.getPivotY());
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      this.lastX = x;
      this.lastY = y;
   }

   public final void paintAll(Graphics g) {
      this.paint(g, this.originX, this.originY);
   }

   /**
    * Moves to the previous or next award slot, skipping slots whose text id is negative, and steps
    * the page counter, which wraps within 1..25 on its own. At least one slot needs a non-negative
    * id, or the search never ends. Scroll resets and the label is rebuilt.
    */
   private void switchPage(boolean backwards) {
      if(backwards) {
         do {
            --currentPage;
            this.scrollPos = 0;
            if(currentPage < 0) {
               currentPage = 29;
            }
         } while(GameData.awardTextIds[currentPage] < 0);

         --pageNumber;
         if(pageNumber < 1) {
            pageNumber = 25;
         }

         this.scrollDirection = 0;
         this.updatePageLabel();
         return;
      }

      do {
         ++currentPage;
         this.scrollPos = 0;
         currentPage %= 30;
      } while(GameData.awardTextIds[currentPage] < 0);

      // 25 goes to 1: 25 % 25 + 1.
      pageNumber = pageNumber % 25 + 1;
      this.scrollDirection = 0;
      this.updatePageLabel();
   }

   /**
    * Handles a key event: type 0 press, 1 release, 3 soft key. While an event waits for update,
    * this list ignores the key, though layout 3 still switches tabs and forwards the key to the
    * focused sub-list.
    */
   public final void handleKey(int keyCode, int type) {
      if(this.layoutType == 3) {
         if(this.hasSideButtons && type == 0) {
            int action;
            // After gameActionToKey, KEY_NUM4 and KEY_NUM6 step to the previous and next tab.
            if((action = SoundCanvas.gameActionToKey(keyCode)) == Canvas.KEY_NUM4) {
               int prev;
               if((prev = this.prevFocusable(this.focusIndex)) != -1) {
                  this.setFocus(prev);
                  this.refreshSelection();
               }

               prevButton.setAnimation(1, 1, true);
            } else if(action == Canvas.KEY_NUM6) {
               int next;
               if((next = this.nextFocusable(this.focusIndex)) != -1) {
                  this.setFocus(next);
                  this.refreshSelection();
               }

               nextButton.setAnimation(1, 1, true);
            }
         }

         if(this.focusIndex != -1) {
            this.subLists[this.focusIndex].handleKey(keyCode, type);
            return;
         }
      }

      int result = -1;
      if(!this.eventPending) {
         switch(type) {
         case 0: {
            int action = SoundCanvas.gameActionToKey(keyCode);
            // In layout 0, KEY_NUM4 and KEY_NUM6 cycle an enabled option row with wrap-around:
            // count 3 at option 0 going back gives (-1 + 3) % 3 = 2. A change yields an activation
            // event. Option rows must have been set up by setOptionItem.
            if(this.layoutType == 0 && this.focusIndex != -1 && (this.itemTypes[this.focusIndex] == 4 || this.itemTypes[this.focusIndex] == 5) && this.itemStates[this.focusIndex] != 1) {
               int previousOption = this.optionIndex[this.focusIndex];
               if(action == Canvas.KEY_NUM4) {
                  --this.optionIndex[this.focusIndex];
               } else if(action == Canvas.KEY_NUM6) {
                  ++this.optionIndex[this.focusIndex];
               }

               this.optionIndex[this.focusIndex] = (this.optionIndex[this.focusIndex] + this.optionCount[this.focusIndex]) % this.optionCount[this.focusIndex];
               if(this.optionIndex[this.focusIndex] != previousOption) {
                  result = 1;
               }
            }

            if(this.screenType == 23) {
               if(action == Canvas.KEY_NUM4) {
                  prevButton.setAnimation(1, 1, true);
               }

               if(action == Canvas.KEY_NUM6) {
                  nextButton.setAnimation(1, 1, true);
               }
            }

            // Select activates a plain row (type 0) or advances an option; in other layouts it
            // acts as soft key 0 with result 0.
            if(action == Canvas.KEY_NUM5) {
               if(this.layoutType == 0) {
                  if(this.focusIndex != -1 && this.itemStates[this.focusIndex] != 1) {
                     if(this.itemTypes[this.focusIndex] == 0) {
                        result = 1;
                     } else if(this.itemTypes[this.focusIndex] == 5 || this.itemTypes[this.focusIndex] == 4) {
                        this.optionIndex[this.focusIndex] = (this.optionIndex[this.focusIndex] + 1) % this.optionCount[this.focusIndex];
                        result = 1;
                     }
                  }
               } else {
                  result = 0;
                  keyCode = this.softKeyCodes[0];
               }
            } else if(action == Canvas.KEY_NUM2) {
               if(this.layoutType == 0) {
                  int prev;
                  if((prev = this.prevFocusable(this.focusIndex)) != -1) {
                     this.setFocus(prev);
                     upArrow.setAnimation(1, 1, true);
                     this.refreshSelection();
                  }
               } else if(this.layoutType == 1) {
                  // Layout 1 scrolls instead of moving focus; update does the motion.
                  this.scrollDirection = 2;
                  this.scrollState = 0;
               }
            } else if(action == Canvas.KEY_NUM8) {
               if(this.layoutType == 0) {
                  int next;
                  if((next = this.nextFocusable(this.focusIndex)) != -1) {
                     this.setFocus(next);
                     downArrow.setAnimation(1, 1, true);
                     this.refreshSelection();
                  }
               } else if(this.layoutType == 1) {
                  this.scrollDirection = 1;
                  this.scrollState = 0;
               }
            }

            if(action == Canvas.KEY_NUM4 && this.screenType == 23) {
               this.switchPage(true);
            }

            if(action == Canvas.KEY_NUM6 && this.screenType == 23) {
               this.switchPage(false);
            }
            break;
         }
         // Release: stops a scroll that has already moved, or marks state 2 so update does one
         // step first.
         case 1:
            if(this.scrollState == 1) {
               this.scrollDirection = 0;
               break;
            }

            this.scrollState = 2;
            break;
         // Soft keys: in layout 0 key 1 gives result 0 and key 0 activates the focused enabled
         // row, advancing options first; other layouts treat any soft key as result 0.
         case 3:
            if(this.layoutType == 0) {
               if(keyCode == this.softKeyCodes[1]) {
                  result = 0;
               }

               if(this.focusIndex != -1 && this.itemStates[this.focusIndex] != 1 && keyCode == this.softKeyCodes[0]) {
                  if(this.itemTypes[this.focusIndex] == 4 || this.itemTypes[this.focusIndex] == 5) {
                     this.optionIndex[this.focusIndex] = (this.optionIndex[this.focusIndex] + 1) % this.optionCount[this.focusIndex];
                  }

                  result = 1;
               }
               break;
            }

            result = 0;
            break;
         default:
            break;
         }
      }

      // Queues the result for update: 1 carries the focused item's action, 0 the key code, and 0
      // also clears GameData.dialogShowing.
      if(result != -1) {
         this.eventPending = true;
         this.pendingEvent[0] = result;
         if(result == 1) {
            this.pendingEvent[1] = this.itemActions[this.focusIndex];
            return;
         }

         if(result == 0) {
            GameData.dialogShowing = false;
         }

         this.pendingEvent[1] = keyCode;
      }
   }

   /**
    * Handles a pointer event (type 0 press, 1 release) at screen coordinates, taken relative to
    * the last paint origin. Hit boxes reach about 30 px beyond the drawn sprites. Layout 3 tests
    * tab buttons, tab cells, sub-list arrows and rows and returns; other layouts test arrows, rows
    * and the screen-23 page buttons.
    */
   public final void handlePointer(int pointerX, int pointerY, int type) {
      int relX = pointerX - this.lastX;
      int relY = pointerY - this.lastY;
      if(this.layoutType == 3) {
         if(this.hasSideButtons && type == 0 && this.focusIndex != -1) {
            int nextX = SoundCanvas.getCanvasWidth() - nextButton.getWidth();
            int buttonTop = this.slotRowY - (prevButton.getHeight() >> 1);
            int prevHitWidth = prevButton.getWidth() + 30;
            int prevHitHeight = prevButton.getHeight() + 30;
            int nextHitWidth = nextButton.getWidth() + 30;
            int nextHitHeight = nextButton.getHeight() + 30;
            if(relX >= -prevHitWidth - 30 && relX < (prevHitWidth << 1) && relY >= buttonTop - prevHitHeight - 30 && relY < buttonTop + (prevHitHeight << 1) + 30) {
               int prev;
               if((prev = this.prevFocusable(this.focusIndex)) != -1) {
                  this.setFocus(prev);
                  this.refreshSelection();
               }

               prevButton.setAnimation(1, 1, true);
            }

            if(relX >= nextX - nextHitWidth && relX < nextX + (nextHitWidth << 1) + 30 && relY >= buttonTop - nextHitHeight - 30 && relY < buttonTop + (nextHitHeight << 1) + 30) {
               int next;
               if((next = this.nextFocusable(this.focusIndex)) != -1) {
                  this.setFocus(next);
                  this.refreshSelection();
               }

               nextButton.setAnimation(1, 1, true);
            }
         }

         // A tap on a tab cell focuses that tab.
         for(int slot = 0; slot < 4; ++slot) {
            int slotX = this.gridX + this.cellPitch * slot - slotBackgrounds[0].getPivotX();
            if(relX >= slotX && relX < slotX + this.cellSize && relY >= this.gridY && relY < this.gridY + this.cellSize) {
               this.setFocus(slot);
            }
         }

         if(this.focusIndex != -1) {
            MenuList subList = this.subLists[this.focusIndex];
            if(type == 0) {
               if(subList.focusIndex != -1) {
                  if(relX >= this.upArrowLeft - 30 && relX < this.upArrowLeft + this.upArrowWidth + 30 && relY >= this.upArrowTop - 30 && relY < this.upArrowTop + this.upArrowHeight) {
                     int prev;
                     if((prev = subList.prevFocusable(subList.focusIndex)) != -1) {
                        subList.setFocus(prev);
                        subList.refreshSelection();
                     }

                     prevButton.setAnimation(1, 1, true);
                  }

                  if(relX >= this.upArrowLeft - 30 && relX < this.upArrowLeft + this.upArrowWidth + 30 && relY >= this.downArrowTop && relY < this.downArrowTop + this.upArrowHeight + 30) {
                     int next;
                     if((next = subList.nextFocusable(subList.focusIndex)) != -1) {
                        subList.setFocus(next);
                        subList.refreshSelection();
                     }

                     nextButton.setAnimation(1, 1, true);
                  }
               }

               // A tap on the focused row activates a plain item by writing the sub-list's
               // pendingEvent directly; a tap on another row moves focus.
               for(int row = 0; row < this.visibleRows; ++row) {
                  int rowTop = this.firstRowY + this.rowPitch * row;
                  if(relY >= rowTop && relY < rowTop + this.rowPitch) {
                     int index = row + this.firstRow;
                     if(subList.focusIndex == index) {
                        if(subList.itemTypes[index] == 0) {
                           subList.eventPending = true;
                           subList.pendingEvent[0] = 1;
                           subList.pendingEvent[1] = subList.itemActions[index];
                        }
                     } else {
                        subList.setFocus(index);
                        subList.refreshSelection();
                     }
                  }
               }
            }

            return;
         }
      }

      if(type == 0) {
         // Up arrow: layout 0 moves focus up, while layout 1 starts scrolling up until release.
         if(relX >= this.arrowLeftX - this.arrowWidth - 30 && relX < this.arrowLeftX + (this.arrowWidth << 1) + 30 && relY >= this.topArrowY - this.arrowHeight - 30 && relY < this.topArrowY + (this.arrowHeight << 1)) {
            if(this.layoutType == 0) {
               int prev;
               if((prev = this.prevFocusable(this.focusIndex)) != -1) {
                  this.setFocus(prev);
                  upArrow.setAnimation(1, 1, true);
                  this.refreshSelection();
                  return;
               }
            } else {
               this.scrollDirection = 2;
            }

            return;
         }

         if(relX >= this.arrowLeftX - this.arrowWidth - 30 && relX < this.arrowLeftX + (this.arrowWidth << 1) + 30 && relY >= this.bottomArrowY - this.arrowHeight && relY < this.bottomArrowY + (this.arrowHeight << 1) + 30) {
            if(this.layoutType == 0) {
               int next;
               if((next = this.nextFocusable(this.focusIndex)) != -1) {
                  this.setFocus(next);
                  downArrow.setAnimation(1, 1, true);
                  this.refreshSelection();
                  return;
               }
            } else {
               this.scrollDirection = 1;
            }

            return;
         }

         if(this.layoutType == 0) {
            if(this.screenType != 8) {
               // Rows are 46 px from the top row bar; on screen 9 with fewer than 7 items the hit
               // area starts (6 - itemCount) * 46 px higher, e.g. 92 px for 4 items.
               int listTop = this.frameTop + this.frameTopOffset;
               int localX = relX - this.contentX;
               if(this.screenType == 9 && this.itemCount < 7) {
                  listTop -= (6 - this.itemCount) * 46;
               }

               int localY = relY - listTop;
               if(localX >= 0 && localX < this.contentWidth && localY >= 0 && localY < this.frameBottom - listTop) {
                  // Maps the row number onto items with non-zero height, since hidden items take
                  // no row.
                  int[] shownItems = new int[this.itemCount];
                  int shownCount = 0;

                  for(int i = 0; i < this.itemCount; ++i) {
                     if(this.itemLayout[3 + i * 4] > 0) {
                        shownItems[shownCount] = i;
                        ++shownCount;
                     }
                  }

                  // A tap on the focused row activates it or cycles its option; any other row
                  // takes focus.
                  int row = (this.scrollPos + localY) / 46;
                  if(this.focusIndex == shownItems[row]) {
                     boolean activate = false;
                     if(this.itemTypes[this.focusIndex] == 0) {
                        activate = true;
                     } else if(this.itemTypes[this.focusIndex] == 5 || this.itemTypes[this.focusIndex] == 4) {
                        this.optionIndex[this.focusIndex] = (this.optionIndex[this.focusIndex] + 1) % this.optionCount[this.focusIndex];
                        activate = true;
                     }

                     if(activate) {
                        this.eventPending = true;
                        this.pendingEvent[0] = 1;
                        this.pendingEvent[1] = this.itemActions[this.focusIndex];
                     }
                  } else {
                     this.setFocus(shownItems[row]);
                     this.refreshSelection();
                  }
               }
            } else {
               int localX = relX - this.contentX;
               int localY = relY - this.contentY;
               if(localX >= 0 && localX < this.contentWidth && localY >= 0 && localY < this.visibleHeight) {
                  // On screen 8 every row has item 0's height.
                  int row = (this.scrollPos + localY) / this.itemLayout[3];
                  if(this.focusIndex == row) {
                     this.eventPending = true;
                     this.pendingEvent[0] = 1;
                     this.pendingEvent[1] = this.itemActions[this.focusIndex];
                  } else {
                     this.setFocus(row);
                     this.refreshSelection();
                  }
               }
            }
         }

         // Page buttons on screen 23, at the positions drawPageHeader uses.
         if(this.screenType == 23) {
            int prevX = prevButtonWidth / 2 + 10;
            int nextX = SoundCanvas.getCanvasWidth() - nextButtonWidth / 2 - 10;
            int buttonY = SoundCanvas.getScreenHeight() * 28 / 100;
            int prevLeft = prevX - (prevButton.getWidth() >> 1);
            int buttonTop = buttonY - (prevButton.getHeight() >> 1);
            int prevWidth = prevButton.getWidth();
            int prevHeight = prevButton.getHeight();
            int nextLeft = nextX - (nextButton.getWidth() >> 1);
            int nextWidth = nextButton.getWidth();
            int nextHeight = nextButton.getHeight();
            if(relX >= prevLeft - 30 && relX < prevLeft + prevWidth && relY >= buttonTop - 30 && relY < buttonTop + prevHeight + 30) {
               this.switchPage(true);
               prevButton.setAnimation(1, 1, true);
            }

            if(relX >= nextLeft && relX < nextLeft + nextWidth + 30 && relY >= buttonTop - 30 && relY < buttonTop + nextHeight + 30) {
               this.switchPage(false);
               nextButton.setAnimation(1, 1, true);
               return;
            }
         }
      } else if(type == 1) {
         // Release stops pointer-driven scrolling.
         this.scrollDirection = 0;
      }
   }

   /**
    * Focuses index or, if it cannot take focus, the next item that can, then scrolls by whole rows
    * to keep the focus in the middle: with 5 rows per page, 46 px rows, target row 7 and 10 rows
    * in all, the top row becomes 7 - 2 = 5, so scrollPos is 230. The top row stays between 0 and
    * the last full page. The row marquee restarts.
    */
   public final void setFocus(int index) {
      // nextFocusable(index - 1) examines index itself first.
      this.focusIndex = this.nextFocusable(index - 1);
      if(this.focusIndex == -1) {
         return;
      }

      this.focusScrollTime = 0;
      this.focusScrollPos = 0;
      this.focusScrollDir = 0;
      if(this.contentTotalHeight > this.visibleHeight) {
         int currentRow = this.scrollPos / this.rowHeight;
         int totalRows = this.contentTotalHeight / this.rowHeight;
         int targetRow = this.itemLayout[this.focusIndex * 4 + 1] / this.rowHeight;
         this.scrollPos = Math.min(Math.max(Math.min(Math.max(currentRow, targetRow - (this.rowsPerPage >> 1)), targetRow - (this.rowsPerPage - 1 >> 1)), 0), totalRows - this.rowsPerPage) * this.rowHeight;
      } else {
         this.scrollPos = 0;
      }

      this.focusScrollDir = 0;
      this.focusScrollPos = 0;
   }

   public final void setOptionIndex(int index, int option) {
      this.optionIndex[index] = option;
   }

   public final int getOptionIndex(int index) {
      return this.optionIndex[index];
   }

   /**
    * Fills height rows with a vertical gradient in bands of step rows, moving each channel
    * linearly from fromColor at the top to toColor at the bottom; the last band is cut to fit.
    * Equal colours skip the gradient: 16777215 gives a plain fill, any other value draws fixed
    * colours with two bottom bands sized from the soft-key bar.
    */
   private static void fillGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, int step) {
      if(fromColor != toColor) {
         int red = (fromColor & 0xff0000) >> 16;
         int green = (fromColor & 0xff00) >> 8;
         int blue = fromColor & 0xff;
         int redDelta = ((toColor & 0xff0000) >> 16) - red;
         int greenDelta = ((toColor & 0xff00) >> 8) - green;
         int blueDelta = (toColor & 0xff) - blue;

         for(int offset = 0; offset < height; offset += step) {
            if(offset + step > height) {
               step = height - offset;
            }

            // At offset 316 of 320 rows the colour is 316/319 of the way to toColor.
            g.setColor(red + offset * redDelta / (height - 1), green + offset * greenDelta / (height - 1), blue + offset * blueDelta / (height - 1));
            g.fillRect(x, y + offset, width, step);
         }
      } else {
         if(fromColor == 16777215) {
            g.setColor(fromColor);
            g.fillRect(x, y, width, height);
            return;
         }

         g.setColor(4549799);
         g.fillRect(x, y, width, height);
         int softkeyBar = SoundCanvas.getSoftkeyBarHeight();
         // Bands are 1.5 and 0.75 soft-key bar heights, measured up from the screen bottom: a 20
         // px bar gives 30 and 15 px.
         int band = softkeyBar + (softkeyBar >> 1);
         g.setColor(5603784);
         g.fillRect(x, SoundCanvas.getScreenHeight() - band, width, band);
         g.setColor(6854884);
         int halfBand = band >> 1;
         g.fillRect(x, SoundCanvas.getScreenHeight() - halfBand, width, halfBand);
      }
   }

   /**
    * Wraps text to width with the given font, with no indented lines.
    */
   public static String[] wrapText(String text, TextFont font, int width) {
      wrapFont = font;
      return wrapLines(text, width, 0, 0, true);
   }

   /**
    * Measures the header: icon or sprite width plus 16, height of the taller of text and icon plus
    * 16, and text width capped to what the anchor width leaves after the icon. A sprite replaces
    * an image if both exist. With flags bit 1, centerOffsetX centers the block in the anchor
    * width.
    */
   private void layoutHeader(boolean measureOnly) {
      if(this.hasHeader) {
         int iconWidth = 0;
         int iconHeight = 0;
         if(this.headerIcon != null) {
            iconWidth = this.headerIcon.getWidth() + 16;
            iconHeight = this.headerIcon.getHeight();
         }

         if(this.headerSprite != null) {
            iconWidth = this.headerSprite.getWidth() + 16;
            iconHeight = this.headerSprite.getHeight();
         }

         this.headerIconWidth = iconWidth;
         this.headerHeight = Math.max(this.labelFontHeight, iconHeight) + 16;
         int totalWidth = iconWidth;
         int availableWidth = this.anchorWidth;
         if(this.headerText != null) {
            // The text moves into headerLines and is dropped after a real layout, so later layouts
            // measure headerLines.
            this.headerLines = new String[]{this.headerText};
         }

         int maxLineWidth = 0;
         boolean hasText = false;
         if(this.headerLines != null) {
            for(int i = 0; i < this.headerLines.length; ++i) {
               maxLineWidth = Math.max(maxLineWidth, this.labelFont.stringWidth(this.headerLines[i]));
            }

            hasText = true;
            if(!measureOnly) {
               this.headerText = null;
            }
         }

         if(hasText) {
            // E.g. 300 px of text, a 240 px anchor and a 40 px icon column give min(300, 184) + 16
            // = 200.
            this.headerTextWidth = Math.min(maxLineWidth, availableWidth - totalWidth - 16) + 16;
            totalWidth += this.headerTextWidth;
         } else {
            this.headerTextWidth = 0;
         }

         this.centerOffsetX = 0;
         if((this.headerFlags & 1) != 0) {
            this.centerOffsetX = availableWidth - totalWidth >> 1;
            return;
         }
      } else {
         this.headerHeight = 0;
      }

   }

   /**
    * Places items vertically and sets contentY, visibleHeight, contentTotalHeight, rowHeight and
    * the arrow offsets. A first pass uses the full height; if content overflows, or autoScroll is
    * on and three rows or lines fit, a second pass moves the content down and uses the shorter
    * listHeight so the arrows fit. Layout 3 instead sizes each sub-list to the area under the
    * header.
    */
   private void layoutItems(boolean measureOnly) {
      int top;
      if(this.hasHeader) {
         top = this.getHeaderHeight();
         if(this.compact) {
            top += this.padY;
         }
      } else {
         top = this.padY;
      }

      this.contentY = top;
      // fullHeight is the room down to the list's bottom padding or the soft-key bar, whichever
      // comes first; listHeight also leaves out both arrow heights.
      int screenBottom = this.anchorY + this.anchorHeight - this.softkeyHeight;
      int areaBottom;
      int fullHeight = Math.min((areaBottom = this.originY + this.areaHeight) - this.contentY - this.padY, screenBottom - this.contentY);
      int listHeight = Math.min(areaBottom - this.padY - downArrowMaxHeight, screenBottom) - this.contentY - upArrowMaxHeight;
      int maxIconWidth = 0;
      int maxIconHeight = 0;
      // Layout 0 uses one icon column for every row: the widest and tallest image, sprite
      // animation or option icon, plus 16.
      if(this.layoutType == 0) {
         for(int i = 0; i < this.itemCount; ++i) {
            Image[] images;
            if((images = this.itemImages[i]) != null) {
               for(int j = 0; j < images.length; ++j) {
                  if(images[j] != null) {
                     maxIconWidth = Math.max(maxIconWidth, images[j].getWidth() + 16);
                     maxIconHeight = Math.max(maxIconHeight, images[j].getHeight() + 16);
                  }
               }
            }

            Sprite sprite;
            if((sprite = this.itemSprites[i]) != null) {
               for(int j = 0; j < sprite.getAnimationCount(); ++j) {
                  sprite.setAnimation(j, -1, true);
                  maxIconWidth = Math.max(maxIconWidth, sprite.getWidth() + 16);
                  maxIconHeight = Math.max(maxIconHeight, sprite.getHeight() + 16);
               }
            }

            if(this.itemTypes[i] == 5) {
               Image[] valueImages;
               if((valueImages = this.optionImages[i]) != null) {
                  for(int j = 0; j < valueImages.length; ++j) {
                     if(valueImages[j] != null) {
                        maxIconHeight = Math.max(maxIconHeight, valueImages[j].getHeight() + 16);
                     }
                  }
               }

               Sprite valueSprite;
               if((valueSprite = this.optionSprites[i]) != null) {
                  for(int j = 0; j < valueSprite.getAnimationCount(); ++j) {
                     valueSprite.setAnimation(j, -1, true);
                     maxIconHeight = Math.max(maxIconHeight, valueSprite.getHeight() + 16);
                  }
               }
            }
         }
      }

      // Bordered rows are 46 px; otherwise rows fit the tallest icon or the detail font plus 16.
      if(this.layoutType == 0) {
         if(borderParts[0] != null) {
            this.rowHeight = (8 + borderParts[0].getHeight()) / 2;
            this.rowHeight = 46;
         } else {
            this.rowHeight = Math.max(maxIconHeight, this.detailFontHeight + 16);
         }
      }

      if(this.layoutType == 3) {
         if(!measureOnly) {
            this.contentY = this.getHeaderHeight();
            this.visibleHeight = this.areaHeight - this.getHeaderHeight();
            int subX = 0;
            int subY = this.contentY;
            int subWidth = this.areaWidth;
            int subHeight = this.visibleHeight;
            if(this.padded) {
               subX += 4;
               subY += 4;
            }

            for(int i = 0; i < this.itemCount; ++i) {
               MenuList sub;
               if((sub = this.subLists[i]) != null) {
                  sub.setAnchor(subX, subY, subWidth, subHeight, this.softkeyHeight);
                  sub.setSize(this.contentWidth, subHeight);
               }
            }
         }

         return;
      }

      this.layoutItemWidths(maxIconWidth, maxIconHeight, measureOnly);

      for(int i = 0; i < this.itemCount; ++i) {
         // alignFlags bit 1 centers each row horizontally.
         if((this.alignFlags & 1) != 0) {
            this.itemLayout[i * 4 + 0] = this.contentWidth - this.itemLayout[i * 4 + 2] >> 1;
         }
      }

      // second pass reserves room for the scroll arrows
      boolean withArrows = false;

      do {
         if(withArrows) {
            this.contentY = top;
            if(this.displayMode == 5) {
               this.visibleHeight = fullHeight;
            } else {
               // Second pass: screen 23 leaves a full arrow height at the top, layout 0 one row,
               // and the rest half an arrow.
               if(this.screenType == 23) {
                  this.contentY += upArrowMaxHeight;
               } else if(this.layoutType == 0 && this.screenType != 8) {
                  this.contentY += 46;
               } else {
                  this.contentY += upArrowMaxHeight >> 1;
               }

               this.visibleHeight = listHeight;
            }

            // Screen 23 uses the lower half of the screen above the soft-key bar.
            if(this.screenType == 23) {
               this.contentY = SoundCanvas.getScreenHeight() >> 1;
               this.visibleHeight = (SoundCanvas.getScreenHeight() >> 1) - SoundCanvas.getSoftkeyBarHeight();
            } else if(this.displayMode != 5 && this.screenType != 14 && titleSprite != null) {
               titleSprite.setAnimation(1, 0, true);
               this.contentY += (titleSprite.getHeight() >> 1) + 16;
               this.visibleHeight -= (titleSprite.getHeight() >> 1) + 16;
               if(this.screenType != 0 && this.screenType != 22) {
                  titleSprite.setAnimation(0, 0, true);
               }
            }

            if(this.screenType == 8) {
               this.arrowOffsetX = SoundCanvas.getCanvasWidth() >> 1;
            } else {
               this.arrowOffsetX = this.contentX + (this.areaWidth >> 1);
            }

            this.arrowOffsetY = this.contentY - upArrowMaxHeight + (upArrowMaxHeight >> 1);
            this.bottomArrowOffsetY = this.contentY + this.visibleHeight + (downArrowMaxHeight >> 1);
         } else {
            this.visibleHeight = fullHeight;
         }

         // Layout 1 loses 8 px at each end and trims visibleHeight to whole lines, centering the
         // remainder: 216 px becomes 200 after the margins, then 195 with 15 px lines and contentY
         // moved down 2.
         if(this.layoutType == 1) {
            this.contentY += 8;
            this.visibleHeight -= 16;
            this.arrowOffsetX -= this.contentX;
            if(!measureOnly) {
               int lineHeight = this.valueFontHeight;
               this.contentY += this.visibleHeight % lineHeight >> 1;
               this.visibleHeight = this.visibleHeight / lineHeight * lineHeight;
            }
         }

         if(this.layoutType == 0 && borderParts[0] != null) {
            this.contentY += borderParts[0].getHeight() >> 1;
            this.visibleHeight -= borderParts[0].getHeight();
         }

         int offset = 0;

         // Items stack from 0; in layout 1 each starts on a line boundary, so with 15 px lines an
         // offset of 31 becomes 45.
         for(int i = 0; i < this.itemCount; ++i) {
            this.itemLayout[i * 4 + 1] = offset;
            offset += this.itemLayout[i * 4 + 3];
            if(this.layoutType == 1 && offset != 0) {
               offset = ((offset - 1) / this.valueFontHeight + 1) * this.valueFontHeight;
            }
         }

         // On screen 23 only the current page's item counts toward the height, at itemLayout slot
         // pageItemOffset + currentPage.
         if(this.itemCount > 0) {
            if(this.screenType == 23) {
               this.contentTotalHeight = this.itemLayout[1] + this.itemLayout[(pageItemOffset + currentPage) * 4 + 3];
            } else {
               this.contentTotalHeight = this.itemLayout[(this.itemCount - 1) * 4 + 1] + this.itemLayout[(this.itemCount - 1) * 4 + 3];
            }
         }

         // The flag is cleared after the second pass, so the loop runs at most twice.
         if(withArrows) {
            withArrows = false;
         } else if(this.contentTotalHeight > this.visibleHeight) {
            withArrows = true;
         } else if(!measureOnly && this.autoScroll) {
            if(this.layoutType == 0 && listHeight / this.rowHeight >= 3) {
               withArrows = true;
            } else if(this.layoutType == 1 && listHeight / this.valueFontHeight >= 3) {
               withArrows = true;
            }
         }
      } while(withArrows);
   }

   /**
    * Computes each item's width and height into itemLayout and its text width into itemTextWidth,
    * wrapping labels into itemWrappedLines. Layout 0 uses the shared icon column from layoutItems
    * and a fixed row height; other layouts use the item's own first image or sprite. An item with
    * no text, image or sprite gets height 0 and is hidden.
    */
   private void layoutItemWidths(int iconWidth, int iconHeight, boolean measureOnly) {
      for(int i = 0; i < this.itemCount; ++i) {
         int iconColumnWidth = 0;
         int imageHeight = 0;
         if(this.layoutType != 0) {
            if(this.itemImages[i] != null) {
               iconColumnWidth = this.itemImages[i][0].getWidth() + 16;
               imageHeight = this.itemImages[i][0].getHeight();
            }

            if(this.itemSprites[i] != null) {
               iconColumnWidth = this.itemSprites[i].getWidth() + 16;
               imageHeight = this.itemSprites[i].getHeight();
            }
         } else {
            iconColumnWidth = iconWidth;
            imageHeight = iconHeight;
         }

         this.itemIconWidth[i] = iconColumnWidth;
         int rowWidth = 0;
         int itemHeight = imageHeight;
         // Option items reserve the widest option icon and option label, each plus 16.
         if(this.itemTypes[i] == 5) {
            int optionIconWidth = 0;
            Image[] images;
            if((images = this.optionImages[i]) != null) {
               for(int j = 0; j < images.length; ++j) {
                  if(images[j] != null) {
                     optionIconWidth = Math.max(optionIconWidth, images[j].getWidth() + 16);
                  }
               }
            }

            Sprite sprite;
            if((sprite = this.optionSprites[i]) != null) {
               for(int j = 0; j < sprite.getAnimationCount(); ++j) {
                  sprite.setAnimation(j, -1, true);
                  optionIconWidth = Math.max(optionIconWidth, sprite.getWidth() + 16);
               }
            }

            this.optionIconWidths[i] = optionIconWidth;
            int optionTextWidth = 0;
            if(this.optionLabels[i] != null) {
               for(int j = 0; j < this.optionLabels[i].length; ++j) {
                  String option;
                  if((option = this.optionLabels[i][j]) != null) {
                     optionTextWidth = Math.max(optionTextWidth, this.detailFont.stringWidth(option));
                  }
               }

               optionTextWidth += 16;
            }

            this.optionTextWidths[i] = optionTextWidth;
            rowWidth = optionIconWidth + optionTextWidth;
         }

         int indentWidth = 0;
         int indentRows = 0;
         // In layout 1 the icon sits beside the first lines: a 40 px icon with 15 px lines spans
         // (40 - 1) / 15 + 1 = 3 lines, which are indented by the icon width.
         if(this.layoutType == 1) {
            if(this.itemImages[i] != null) {
               indentWidth = this.itemImages[i][0].getWidth() + 16;
               indentRows = (this.itemImages[i][0].getHeight() - 1) / this.valueFontHeight + 1;
            }

            if(this.itemSprites[i] != null) {
               indentWidth = this.itemSprites[i].getWidth() + 16;
               indentRows = (this.itemSprites[i].getHeight() - 1) / this.valueFontHeight + 1;
            }

            this.itemRowSpans[i] = indentRows;
         }

         if(this.layoutType == 0) {
            rowWidth += iconColumnWidth;
         }

         String[] lines = this.itemWrappedLines[i];
         String label;
         // Layout 1 wraps to the content width left after option space and 16 px of padding;
         // layout 0 keeps one line that the marquee scrolls.
         if((label = this.itemLabels[i]) != null) {
            if(this.layoutType != 0) {
               int wrapWidth = this.contentWidth - 16 - rowWidth;
               wrapFont = this.layoutType == 0?this.detailFont:this.valueFont;
               lines = wrapLines(label, wrapWidth, indentWidth, indentRows, true);
            } else {
               lines = new String[]{label};
            }
         }

         if(lines != null) {
            int maxWidth = 0;

            for(int j = 0; j < lines.length; ++j) {
               String line = lines[j];
               int lineWidth;
               if(this.layoutType != 0) {
                  lineWidth = this.valueFont.stringWidth(line);
                  // On the ranking screen a name with a space that is wider than half the canvas
                  // is cut to its initial: "Abcd Efgh" becomes "A. Efgh". The width used below is
                  // the one measured before the cut.
                  if(this.screenType == 22 && lineWidth > SoundCanvas.getCanvasWidth() >> 1) {
                     String initial = line.substring(0, 1);
                     int space;
                     if((space = line.indexOf(" ")) >= 0) {
                        lines[j] = initial + "." + line.substring(space);
                     }
                  }
               } else {
                  lineWidth = this.detailFont.stringWidth(line);
               }

               if(j < indentRows) {
                  lineWidth += indentWidth;
               }

               maxWidth = Math.max(maxWidth, lineWidth);
            }

            // Text boxes are capped at the room left and padded by 16; bordered rows outside
            // layout 1 take the content width minus the end cap instead.
            int textWidth = Math.min(maxWidth, this.contentWidth - rowWidth - 16);
            if(borderParts[2] != null && this.layoutType != 1) {
               this.itemTextWidth[i] = this.contentWidth - borderParts[2].getWidth();
            } else {
               this.itemTextWidth[i] = textWidth + 16;
            }

            rowWidth += this.itemTextWidth[i];
            int textHeight;
            if(this.layoutType != 0) {
               textHeight = this.valueFontHeight * lines.length;
            } else {
               textHeight = this.detailFontHeight + 16;
            }

            itemHeight = Math.max(itemHeight, textHeight);
            // After a real layout the label is dropped, so later layouts reuse these lines instead
            // of wrapping again.
            if(!measureOnly) {
               this.itemLabels[i] = null;
            }

            this.itemWrappedLines[i] = lines;
         } else if(this.itemImages[i] == null && this.itemSprites[i] == null) {
            itemHeight = 0;
         }

         if(this.layoutType == 1 && lines == null) {
            rowWidth += iconColumnWidth;
         }

         // Option rows span the full width so their value can be right-aligned.
         if(!measureOnly && (this.itemTypes[i] == 5 || this.itemTypes[i] == 4)) {
            rowWidth = this.contentWidth;
         }

         // Every visible layout-0 row has the same height.
         if(this.layoutType == 0 && itemHeight > 0) {
            itemHeight = this.rowHeight;
         }

         this.itemLayout[i * 4 + 2] = rowWidth;
         this.itemLayout[i * 4 + 3] = itemHeight;
      }

   }

   /**
    * Runs the header marquee through scrollText, copying its state in and out of the shared temp
    * fields.
    */
   private void animateHeader(int elapsed) {
      if(this.headerSprite != null) {
         this.headerSprite.update(elapsed);
      }

      String[] lines = null;
      if(this.headerLines != null) {
         lines = this.headerLines;
      }

      if(lines != null) {
         this.tempScrollTime = this.marqueeTime;
         this.tempScrollPos = this.marqueeOffset;
         this.tempScrollDir = this.marqueeDir;
         this.scrollText(elapsed, this.labelFont.stringWidth(lines[0]), this.headerTextWidth - 16);
         this.marqueeOffset = this.tempScrollPos;
         this.marqueeDir = this.tempScrollDir;
         this.marqueeTime = this.tempScrollTime;
      }

   }

   /**
    * Updates the item's sprites and, for the focused item only, its text marquee.
    */
   private void animateItem(int index, int elapsed) {
      if(this.itemSprites[index] != null && this.itemSprites[index] != null) {
         this.itemSprites[index].update(elapsed);
      }

      if(this.optionSprites != null && this.optionSprites[index] != null) {
         this.optionSprites[index].update(elapsed);
      }

      if(index == this.focusIndex && this.itemWrappedLines[index] != null) {
         this.tempScrollTime = this.focusScrollTime;
         String[] lines;
         if((lines = this.itemWrappedLines[index]) != null) {
            this.tempScrollPos = this.focusScrollPos;
            this.tempScrollDir = this.focusScrollDir;
            this.scrollText(elapsed, this.detailFont.stringWidth(lines[0]), this.itemTextWidth[index] - 16);
            this.focusScrollPos = this.tempScrollPos;
            this.focusScrollDir = this.tempScrollDir;
         }

         this.focusScrollTime = this.tempScrollTime;
      }

   }

   /**
    * Moves a marquee 1 px per 40 ms between -25 and overflow + 25, turning at each end (direction
    * 1 forward, 0 back). Painting clamps the offset to 0..overflow, so the 25 px beyond each end
    * hold the text still for about 1 s. A 150 px line in a 100 px box gives overflow 50 and a
    * range of -25..75. Text that fits resets to 0.
    */
   private void scrollText(int elapsed, int lineWidth, int boxWidth) {
      int overflow;
      if((overflow = lineWidth - boxWidth) <= 0) {
         this.tempScrollPos = 0;
         return;
      }

      int maxPos = overflow + 25;
      this.tempScrollTime -= elapsed;

      // Long frames catch up by several steps.
      while(this.tempScrollTime < 0) {
         if(this.tempScrollDir == 1) {
            ++this.tempScrollPos;
         } else {
            --this.tempScrollPos;
         }

         if(this.tempScrollPos > maxPos) {
            this.tempScrollPos = maxPos;
            this.tempScrollDir = 0;
         } else if(this.tempScrollPos < -25) {
            this.tempScrollPos = -25;
            this.tempScrollDir = 1;
         }

         this.tempScrollTime += 40;
      }
   }

   /**
    * Loads the shared menu sprites. Each border part has four frames, one per row style chosen by
    * i % 4; frameSprite has the ten pieces that paintFrame draws.
    */
   public static void loadImages() {
      borderParts[0] = new Sprite(Sprite.loadFrames(new int[]{524298, 524305, 524307, 524304}), false);
      borderParts[1] = new Sprite(Sprite.loadFrames(new int[]{524297, 524309, 524300, 524295}), false);
      borderParts[2] = new Sprite(Sprite.loadFrames(new int[]{524311, 524294, 524299, 524296}), false);
      highlightParts[0] = new Sprite(Sprite.load(524316), true);
      highlightParts[1] = new Sprite(Sprite.load(524319), true);
      highlightParts[2] = new Sprite(Sprite.load(524303), true);
      rankBarParts[0] = new Sprite(Sprite.load(262186), false);
      rankBarParts[1] = new Sprite(Sprite.load(262190), false);
      rankBarParts[2] = new Sprite(Sprite.load(262188), false);
      frameSprite = new Sprite(Sprite.loadFrames(new int[]{131252, 131254, 131240, 131246, 131248, 131242, 131244, 131250, 131228, 131256}), false);
      titleSprite = new Sprite(Sprite.loadFrames(new int[]{524313, 524321}), false);
      hintSprite = new Sprite(Sprite.load(131073), false);
      logoSprite = new Sprite(Sprite.load(524293), false);
      overlaySprite = new Sprite(Sprite.load(131238), true);
   }

   /**
    * Drops the sprites from loadImages, except rankBarParts and logoSprite; loadImages must run
    * again before menus are painted with them.
    */
   public static void releaseImages() {
      borderParts = new Sprite[3];
      highlightParts = new Sprite[3];
      frameSprite = null;
      titleSprite = null;
      hintSprite = null;
      overlaySprite = null;
   }

   /**
    * Loads the spinner sprites and sets up a 10 by 10 grid of background tile positions in 20.12
    * fixed point, spaced so that four pitches span the canvas width.
    */
   public static void initSpinner() {
      progressBarSprite = new Sprite(Sprite.load(131086), false);
      splashSprite = new Sprite(Sprite.load(262150), true);
      splashSprite.setAnimation(0, -1, true);
      backgroundTile = new Sprite(Sprite.load(131091), false);
      int tileWidth = backgroundTile.getWidth();
      // Gap between tiles: (240 - 4 * 40) >> 2 = 20 px for 40 px tiles; adding the tile width
      // below makes a 60 px pitch, a quarter of the canvas.
      cellSpacing = SoundCanvas.getCanvasWidth() - tileWidth * 4 >> 2;
      // The 10-column grid is centred but wider than the screen, so it starts off-screen: (240 -
      // (400 + 180)) >> 1 = -170. Off-screen tiles are what wrap around in scrollTiles.
      int startX = SoundCanvas.getCanvasWidth() - (tileWidth * 10 + cellSpacing * 9) >> 1;
      // Rows use the same pitch, centered on the screen height.
      int startY = SoundCanvas.getScreenHeight() - (tileWidth * 10 + cellSpacing * 9) >> 1;
      tilePositions = new int[20];
      cellSpacing += tileWidth;

      for(int i = 0; i < tilePositions.length; ++i) {
         if(i < 10) {
            tilePositions[i] = startX + i * cellSpacing << 12;
         } else {
            tilePositions[i] = startY + (i - 10) * cellSpacing << 12;
         }
      }

      // The first and last tile of each axis bound the wrap range used by scrollTiles.
      tileMin[0] = tilePositions[0];
      tileMax[0] = tilePositions[9];
      tileMin[1] = tilePositions[10];
      tileMax[1] = tilePositions[19];
      tileSpeed = 4096;
   }

   private static void scrollTiles(int elapsed) {
      tileSpeed = 20480;

      for(int i = 0; i < 10; ++i) {
         for(int axis = 0; axis < 2; ++axis) {
            int index = i + axis * 10;
            int position;
            // Positions are 20.12 fixed point, so tileSpeed * elapsed >> 8 is the move in 1/4096
            // px: 20480 * 16 >> 8 = 1280, about 0.31 px per 16 ms frame. Axis 0 (columns)
            // subtracts and moves left, while axis 1 (rows) gets a factor of -1 and moves down.
            if((position = tilePositions[index] - (1 - axis * 2) * (tileSpeed * elapsed >> 8)) < tileMin[axis]) {
               // A tile that passes one end of its range wraps to the other end and keeps its
               // overshoot. The 10 tiles stay spread across the span tileMin..tileMax.
               position = tileMax[axis] - Math.abs(position - tileMin[axis]);
            } else if(position > tileMax[axis]) {
               position = tileMin[axis] + Math.abs(position - tileMax[axis]);
            }

            tilePositions[index] = position;
         }
      }

   }

   /**
    * Plain fill through the equal-colour branch of fillGradient.
    */
   private static void fillWhite(Graphics g, int x, int y, int width, int height) {
      fillGradient(g, x, y, width, height, 16777215, 16777215, 4);
   }

   /**
    * Draws the gradient and then the tiles: 9 rows of 10, with odd rows shifted left by half a
    * pitch, skipping tiles wholly off-screen.
    */
   public static void paintBackground(Graphics g) {
      g.setClip(0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getScreenHeight());
      fillGradient(g, 0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getScreenHeight(), 9151706, 3826335, 4);

      for(int row = 0; row < 9; ++row) {
         int shift;
         if(row % 2 == 0) {
            shift = 0;
         } else {
            shift = cellSpacing >> 1;
         }

         for(int column = 0; column < 10; ++column) {
            if(backgroundTile != null) {
               int tileX = (tilePositions[column] >> 12) - shift;
               int tileY = tilePositions[row + 10] >> 12;
               if(tileX - backgroundTile.getPivotX() >= -backgroundTile.getWidth() && tileX - backgroundTile.getPivotX() < SoundCanvas.getCanvasWidth() && tileY - backgroundTile.getPivotY() >= -backgroundTile.getHeight() && tileY - backgroundTile.getPivotY() < SoundCanvas.getScreenHeight()) {
                  backgroundTile.paint(g, tileX, tileY);
               }
            }
         }
      }
   }

   /**
    * Draws the header icon and then its text; the text's left edge is the center minus half the
    * text width, moved right by the icon width.
    */
   private void paintHeader(Graphics g, int centerX, int y, int height) {
      int textWidth = this.headerTextWidth;
      int iconWidth = this.headerIconWidth;
      g.setClip(0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getScreenHeight());
      this.paintItemIcon(g, -2, centerX, y, iconWidth, height);
      this.paintItemText(g, -2, centerX - (textWidth >> 1) + iconWidth, y, textWidth, height);
   }

   /**
    * Draws one row bar centered on the canvas: left cap, middle tiles and end cap, with highlight
    * pieces under them when highlighted. capTiles tiles are left out for the caps: a 30 px cap on
    * 10 px tiles leaves out 7, so a 200 px content width draws 13. The bar sits height / 8 above
    * y. It also widens frameTop and frameBottom to the end cap's extent and sets rowTextX.
    */
   private void paintRowBorder(Graphics g, int shift, int y, int height, boolean highlighted) {
      int capWidth = borderParts[0].getWidth() - borderParts[0].getPivotX();
      int tileWidth = borderParts[1].getWidth();
      int capTiles = (capWidth / tileWidth << 1) + 1;
      int tiles = this.contentWidth / tileWidth;
      int left = SoundCanvas.getCanvasWidth() - tiles * tileWidth >> 1;
      int barY = y - (height >> 3);
      this.rowTextX = left + 8;
      int drawX = left - shift;
      g.setClip(0, barY - borderParts[0].getHeight(), SoundCanvas.getCanvasWidth(), borderParts[0].getHeight() << 1);
      if(highlighted) {
         highlightParts[0].paint(g, drawX, barY);
      }

      borderParts[0].paint(g, drawX, barY);
      drawX += capWidth;

      for(int i = 0; i < tiles - capTiles; ++i) {
         if(highlighted) {
            highlightParts[1].paint(g, drawX, barY);
         }

         borderParts[1].paint(g, drawX, barY);
         drawX += tileWidth;
      }

      int endHeight;
      int endPivotY;
      if(highlighted) {
         highlightParts[2].paint(g, drawX, barY);
         endHeight = highlightParts[2].getHeight();
         endPivotY = highlightParts[2].getPivotY();
      } else {
         endHeight = borderParts[2].getHeight();
         endPivotY = borderParts[2].getPivotY();
      }

      borderParts[2].paint(g, drawX, barY);
      if(barY - endPivotY < this.frameTop) {
         this.frameTop = barY - endPivotY;
         this.frameTopOffset = endPivotY;
      }

      if(barY + (endHeight - endPivotY) > this.frameBottom) {
         this.frameBottom = barY + (endHeight - endPivotY);
      }

   }

   /**
    * Dims an area by drawing one canvas-wide row of the colour for every line: drawRGB with a scan
    * length of 0 reads the same row again, and alpha is processed.
    */
   private void paintScanlines(Graphics g, int color, int x, int y, int width, int height) {
      if(this.scanlines) {
         for(int i = 0; i < width; ++i) {
            this.scanline[i] = color;
         }

         g.setClip(x, y, width, height);
         g.drawRGB(this.scanline, 0, 0, x, y, width, height, true);
      }
   }

   /**
    * Draws a tiled frame centered on centerX, from y down by height, with corners, edges and a
    * filled interior, after dimming the screen when scanlines is set. Columns are at least 3 and
    * rows at least 1; mode 5 without a scrollbar draws one row fewer. A top at or above 0 moves to
    * 2 and the frame shortens. It also stores where the overlay goes, or draws it directly in
    * landscape.
    */
   private void paintFrame(Graphics g, int centerX, int y, int width, int height) {
      g.setClip(0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getScreenHeight());
      this.paintScanlines(g, 1879048192, 0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getScreenHeight());
      if(y <= 0) {
         height -= 2 - y;
         y = 2;
      }

      if(frameSprite == null) {
         return;
      }

      int tileWidth = frameSprite.getWidth();
      int tileHeight = frameSprite.getHeight();
      int columns = width / tileWidth - 1;
      int rows = height / tileHeight;
      int left = centerX - (width >> 1);
      if(this.displayMode == 5 && !this.showScrollbar) {
         --rows;
      }

      if(columns < 3) {
         columns = 3;
      }

      if(rows < 1) {
         rows = 1;
      }

      if(overlaySprite != null && this.showOverlay && SoundCanvas.getCanvasWidth() >= SoundCanvas.getScreenHeight()) {
         g.setClip(0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getScreenHeight());
         overlaySprite.paint(g, left + (columns - 1) * tileWidth, SoundCanvas.getScreenHeight() - (overlaySprite.getHeight() + tileHeight >> 1) + 8);
      }

      // Corners are animations 0, 2, 5 and 7; edges are 1 on top, 3 and 4 at the sides and 6 at
      // the bottom.
      frameSprite.setAnimation(0, -1, false);
      frameSprite.paint(g, left, y);
      frameSprite.setAnimation(2, -1, false);
      frameSprite.paint(g, left + width - tileWidth, y);
      frameSprite.setAnimation(5, -1, false);
      frameSprite.paint(g, left, y + height - tileHeight);
      frameSprite.setAnimation(7, -1, false);
      frameSprite.paint(g, left + width - tileWidth, y + height - tileHeight);
      g.setClip(left + tileWidth, 0, width - (tileWidth << 1), SoundCanvas.getCanvasWidth());
      frameSprite.setAnimation(1, -1, false);

      for(int column = 1; column <= columns; ++column) {
         frameSprite.paint(g, left + column * tileWidth, y);
      }

      g.setClip(0, y + frameSprite.getHeight(), SoundCanvas.getCanvasWidth(), height - (frameSprite.getHeight() << 1));
      g.setColor(16777215);
      g.fillRect(left + tileWidth, y + tileHeight, width - (tileWidth << 1), height - (tileHeight << 1));

      for(int row = 1; row <= rows; ++row) {
         frameSprite.setAnimation(3, -1, false);
         frameSprite.paint(g, left, y + row * tileHeight);
         frameSprite.setAnimation(4, -1, false);
         frameSprite.paint(g, left + width - tileWidth, y + row * tileHeight);
      }

      int bottomY = y + height - frameSprite.getHeight();
      g.setClip(left + tileWidth, 0, width - (tileWidth << 1), SoundCanvas.getScreenHeight());

      for(int column = 1; column <= columns; ++column) {
         frameSprite.setAnimation(6, -1, false);
         frameSprite.paint(g, left + column * tileWidth, bottomY);
         // Animation 9 marks the bottom edge at the column four before the last when a scrollbar
         // or overlay is shown.
         if((this.showScrollbar || this.showOverlay) && column == columns - 4) {
            frameSprite.setAnimation(9, -1, false);
            frameSprite.paint(g, left + column * tileWidth, bottomY);
            frameSprite.setAnimation(6, -1, false);
         }
      }

      if(overlaySprite != null && this.showOverlay) {
         overlayX = left + (columns - 1) * tileWidth;
         // On screen 24 the overlay sits on the soft-key bar's top edge, offset by its pivot.
         if(this.screenType == 24) {
            overlayY = SoundCanvas.getScreenHeight() - SoundCanvas.getSoftkeyBarHeight() - overlaySprite.getPivotY();
            return;
         }

         overlayY = SoundCanvas.getScreenHeight() - (overlaySprite.getHeight() + tileHeight >> 1) + 8;
      }

   }

   /**
    * Draws one item: the focused layout-0 row shifts left and down and gets a highlighted bar (or
    * a filled band on screen 8), other bordered rows get a plain bar; then come the icon, the text
    * and, for option items, the current option at the right.
    */
   private void paintItem(Graphics g, int index, int x, int y, int width, int height) {
      int valueWidth = this.itemTextWidth[index];
      int textOffsetX = this.itemIconWidth[index];
      // Wrapped layout-1 text starts at x; its icon indent is applied line by line in
      // paintItemText.
      if(this.layoutType == 1 && valueWidth > 0) {
         textOffsetX = 0;
      }

      if(index == this.focusIndex && this.layoutType == 0) {
         int shift = 0;
         if(borderParts[1] != null) {
            // The shift is the middle tile width less the cap pivot less 8; the row also drops by
            // a quarter of it.
            shift = borderParts[1].getWidth() - borderParts[0].getPivotX() - 8;
         }

         x -= shift;
         y += shift >> 2;
         if(this.screenType == 8) {
            g.setColor(this.selectColor);
            int screenWidth = SoundCanvas.getCanvasWidth();
            g.setClip(0, y, screenWidth, height);
            g.fillRect(0, y, screenWidth, height);
         } else {
            this.paintRowBorder(g, shift, y, height, true);
         }
      } else if(this.layoutType == 0 && this.screenType != 8 && height > 0) {
         this.paintRowBorder(g, 0, y, height, false);
      }

      this.paintItemIcon(g, index, x, y, this.itemIconWidth[index], height);
      this.paintItemText(g, index, x + textOffsetX, y, Math.max(valueWidth, width), height);
      // Option values end a third of the end cap short of the row's right edge.
      if(borderParts[2] != null) {
         width -= borderParts[2].getWidth() / 3;
      }

      if(this.itemTypes[index] == 5) {
         this.paintValue(g, index, x, y, width, height);
      }

   }

   /**
    * Draws an item's (or, for index -2, the header's) image and sprite. Frames: 0 normal, 1
    * focused, 2 any other state, 3 for option items on option 0; layout 1 and headers use 0. In
    * layout 1 the icon is centered across its spanned lines when the text runs past them and drawn
    * at the row top otherwise; headers and layout 0 center it in the row height. On screens 15 to
    * 18 locked levels get lockOverlay.
    */
   private void paintItemIcon(Graphics g, int index, int x, int y, int width, int height) {
      boolean isHeader = index == -2;
      int frame;
      if(!isHeader && this.layoutType != 1) {
         if(this.itemStates[index] == 0) {
            frame = this.focusIndex == index?1:0;
         } else {
            frame = 2;
         }

         if((this.itemTypes[index] == 5 || this.itemTypes[index] == 4) && this.optionIndex[index] == 0) {
            frame = 3;
         }
      } else {
         frame = 0;
      }

      Image image = null;
      if(isHeader) {
         image = this.headerIcon;
      } else if(this.itemImages[index] != null) {
         // Layout-0 items need an image for every frame they can reach.
         image = this.itemImages[index][frame];
      }

      if(image != null) {
         int drawX = x + (width - image.getWidth() >> 1);
         int drawY = y;
         if(!isHeader && this.layoutType != 0) {
            if(this.itemWrappedLines[index] != null && this.itemWrappedLines[index].length > this.itemRowSpans[index]) {
               int spanHeight = this.itemRowSpans[index] * this.valueFontHeight;
               if(image.getHeight() > spanHeight) {
                  spanHeight += 0;
               }

               drawY += spanHeight - image.getHeight() >> 1;
            }
         } else {
            drawY += height - image.getHeight() >> 1;
         }

         if(this.screenType == 14) {
            drawX += 8;
         }

         g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
      }

      Sprite sprite;
      if(isHeader) {
         sprite = this.headerSprite;
      } else {
         sprite = this.itemSprites[index];
      }

      if(sprite != null) {
         if(frame != sprite.animation) {
            sprite.setAnimation(frame, -1, true);
         }

         int drawX = x + (width - sprite.getWidth() >> 1);
         int drawY = y;
         if(!isHeader && this.layoutType != 0) {
            if(this.itemWrappedLines[index] != null && this.itemWrappedLines[index].length > this.itemRowSpans[index]) {
               int spanHeight = this.itemRowSpans[index] * this.valueFontHeight;
               if(sprite.getHeight() > spanHeight) {
                  spanHeight += 0;
               }

               drawY += spanHeight - sprite.getHeight() >> 1;
            }
         } else {
            drawY += height - sprite.getHeight() >> 1;
         }

         if(this.screenType == 14) {
            drawX += 8;
         }

         sprite.paint(g, drawX + sprite.getPivotX() + 10, drawY + sprite.getPivotY() - 5);
         // Screens 18, 17, 16 and 15 map to level groups 1, 2, 3 and 0, each of six entries in
         // GameData.levelUnlocked.
         if(this.screenType >= 15 && this.screenType <= 18) {
            int group = 0;
            if(this.screenType == 18) {
               group = 1;
            } else if(this.screenType == 17) {
               group = 2;
            } else if(this.screenType == 16) {
               group = 3;
            }

            if(!GameData.levelUnlocked[index + group * 6] && lockOverlay != null) {
               lockOverlay.paint(g, drawX + sprite.getPivotX() + 10, drawY + sprite.getPivotY() - 5);
            }
         }
      }
   }

   /**
    * Draws an item's or the header's text. Layout 1 draws only the wrapped lines that meet the
    * clip, indenting the icon lines and centering the others when alignFlags bit 1 is set; the
    * ranking screen adds rank, score and a bar behind the player's row. Other cases draw one line
    * vertically centered, clipped to its box and shifted by the marquee when it is too wide.
    */
   private void paintItemText(Graphics g, int index, int x, int y, int width, int height) {
      int itemIndex = index;
      // On the ranking screen the player's own row takes its score from the extra entry at
      // percentThresholds.length, and the rows after it shift down by one to index the stored
      // tables. itemIndex keeps the row number for names.
      if(this.screenType == 22) {
         if(index == GameData.grade) {
            index = GameData.percentThresholds.length;
         } else if(index > GameData.grade) {
            --index;
         }
      }

      String[] lines;
      if(index == -2) {
         lines = this.headerLines;
      } else {
         lines = this.itemWrappedLines[index];
      }

      if(lines != null) {
         int textX = x + 8 + 5;
         int fontHeight;
         TextFont font;
         if(index == -2) {
            fontHeight = this.labelFontHeight;
            font = this.labelFont;
         } else if(this.layoutType != 0) {
            fontHeight = this.valueFontHeight;
            font = this.valueFont;
         } else {
            fontHeight = this.detailFontHeight;
            font = this.detailFont;
            if(this.screenType == 14 && this.itemImages == null) {
               textX = this.rowTextX;
            }
         }

         // Focused, header, normal and disabled text each get their own colour; other states keep
         // the current colour.
         if(index == this.focusIndex) {
            g.setColor(0);
         } else if(index == -2) {
            g.setColor(16776960);
         } else if(this.itemStates[index] == 0) {
            g.setColor(this.itemColor);
         } else if(this.itemStates[index] == 1) {
            g.setColor(8355711);
         }

         if(index != -2 && this.layoutType == 1) {
            int lineHeight = fontHeight;
            int top = y;
            int clipY = g.getClipY();
            int clipHeight = g.getClipHeight();
            int firstLine = 0;
            // Skips lines above the clip: with the top at 10, the clip from 50 and 15 px lines,
            // drawing starts at line (50 - 10) / 15 = 2.
            if(top < clipY) {
               firstLine = (clipY - top) / lineHeight;
            }

            int remaining;
            int lastLine = Math.min(firstLine + ((remaining = clipY + clipHeight - (top + firstLine * lineHeight)) == 0?0:(remaining - 1) / lineHeight + 1), this.itemWrappedLines[index].length);
            int indentWidth = 0;
            int indentRows = 0;
            if(this.layoutType == 1) {
               indentWidth = this.itemIconWidth[index];
               indentRows = this.itemRowSpans[index];
            }

            for(int line = firstLine; line < lastLine; ++line) {
               String text = this.itemWrappedLines[index][line];
               int lineX = textX;
               int lineY = top + lineHeight * line;
               if(line < indentRows) {
                  lineX += indentWidth;
               } else if((this.alignFlags & 1) != 0) {
                  lineX += (width - font.stringWidth(text) >> 1) - 8;
               }

               if(this.screenType == 22) {
                  String score;
                  // The player's row gets a bar of two caps and tiles across the screen, and its
                  // score from GameData.scoreText.
                  if(itemIndex == GameData.grade) {
                     g.setClip(0, clipY, SoundCanvas.getCanvasWidth(), clipHeight);
                     int screenWidth = SoundCanvas.getCanvasWidth();
                     int barX = lineX - 8;
                     int barY = lineY - 4 + this.valueFontHeight / 6;
                     int middleWidth;
                     int middleTiles = (middleWidth = screenWidth - (rankBarParts[0].getWidth() + rankBarParts[2].getWidth())) / rankBarParts[1].getWidth();
                     int capX = barX - (rankBarParts[0].getWidth() >> 1);
                     rankBarParts[0].paint(g, capX + 4, barY);
                     rankBarParts[2].paint(g, SoundCanvas.getCanvasWidth() - rankBarParts[2].getWidth() - 8, barY);
                     int tileX = capX + rankBarParts[0].getWidth();
                     g.setClip(tileX, clipY, middleWidth, clipHeight);

                     for(int tile = 0; tile <= middleTiles; ++tile) {
                        rankBarParts[1].paint(g, tileX, barY);
                        tileX += rankBarParts[1].getWidth();
                     }

                     score = GameData.scoreText;
                  } else {
                     score = GameData.percentLabels[index];
                  }

                  g.setClip(0, clipY, SoundCanvas.getCanvasWidth(), clipHeight);
                  font.drawString(g, GameData.numberLabels[itemIndex], lineX, lineY, Graphics.TOP | Graphics.LEFT);
                  font.drawString(g, score, SoundCanvas.getCanvasWidth() - lineX - font.stringWidth(score) - 8, lineY, Graphics.TOP | Graphics.LEFT);
                  // Names start after the rank's width and are clipped short of the score column.
                  lineX += font.stringWidth("AA  ");
                  g.setClip(0, clipY, SoundCanvas.getCanvasWidth() - lineX - font.stringWidth("A "), clipHeight);
               }

               font.drawString(g, text, lineX, lineY, Graphics.TOP | Graphics.LEFT);
            }
         } else {
            String text = lines[0];
            int textY = y + (height - fontHeight >> 1) - 3;
            int lineWidth;
            boolean fits = (lineWidth = font.stringWidth(text)) <= width - 16;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // Text that is too wide is clipped to the box and moved left by the marquee offset,
            // using only its 0..overflow part.
            if(!fits) {
               int clipRight = clipX + clipWidth;
               int clipBottom = clipY + clipHeight;
               int left = Math.max(clipX, textX);
               int top = Math.max(clipY, y);
               g.setClip(left, top, Math.max(left, Math.min(clipRight, textX + (width - 16))) - left, Math.max(top, Math.min(clipBottom, y + height)) - top);
               if(index == -2) {
                  if(this.marqueeOffset >= 0) {
                     textX -= Math.min(lineWidth - (this.headerTextWidth - 16), this.marqueeOffset);
                  }
               } else if(index == this.focusIndex && this.focusScrollPos >= 0) {
                  textX -= Math.min(lineWidth - (this.itemTextWidth[index] - 16), this.focusScrollPos);
               }
            }

            font.drawString(g, text, textX, textY, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
         }
      }
   }

   /**
    * Draws the current option right-aligned in the row: its image or sprite centered in the icon
    * column, then its label. The option index must be valid for every option array that is set for
    * the item.
    */
   private void paintValue(Graphics g, int index, int x, int y, int width, int height) {
      int textWidth = this.optionTextWidths[index];
      int iconWidth = this.optionIconWidths[index];
      int left = x + width - textWidth - iconWidth;
      int option = this.optionIndex[index];
      Image image;
      if(this.optionImages[index] != null && (image = this.optionImages[index][option]) != null) {
         g.drawImage(image, left + (iconWidth >> 1), y + (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
      }

      if(this.optionSprites[index] != null) {
         Sprite sprite = this.optionSprites[index];
         if(option != sprite.animation) {
            sprite.setAnimation(option, -1, true);
         }

         sprite.paint(g, left + sprite.getPivotX() + (iconWidth - sprite.getWidth() >> 1), y + sprite.getPivotY() + (height - sprite.getHeight() >> 1));
      }

      String label;
      if(this.optionLabels[index] != null && (label = this.optionLabels[index][option]) != null) {
         int labelX = left + iconWidth + 8;
         int labelY = y + (height - this.detailFontHeight >> 1);
         this.detailFont.drawString(g, label, labelX, labelY, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Layout 3 paints only the focused tab's list, clipped to the content area.
    */
   private void paintSubList(Graphics g, int x, int y) {
      if(this.focusIndex != -1) {
         MenuList subList = this.subLists[this.focusIndex];
         g.setClip(x + this.contentX, y + this.contentY, this.contentWidth, this.visibleHeight);
         subList.paint(g, x + this.contentX, y + this.contentY);
      }

   }

   /**
    * Clears the soft keys and shows this list's own again; the select key stays off when the
    * focused item is disabled. Layout 3 does this through the focused sub-list's onShow instead.
    * Layout 1 returns to the top, and the row marquee restarts.
    */
   private void refreshSelection() {
      SoundCanvas.clearSoftKeys();
      if(this.layoutType == 3) {
         if(this.focusIndex != -1) {
            this.subLists[this.focusIndex].onShow();
            return;
         }
      } else {
         int state = 0;
         if(this.itemStates != null && this.focusIndex < this.itemStates.length && this.focusIndex != -1) {
            state = this.itemStates[this.focusIndex];
         }

         if(this.softKeyCodes[0] != -1 && state != 1) {
            SoundCanvas.updateSoftKey(this.softKeyCodes[0], 0);
         }

         if(this.softKeyCodes[1] != -1) {
            SoundCanvas.updateSoftKey(this.softKeyCodes[1], 0);
         }

         if(this.layoutType == 1) {
            this.scrollPos = 0;
         }

         this.focusScrollTime = 0;
      }

   }

   /**
    * Index of the next focusable item after index, wrapping, with index itself examined last; -1
    * starts the search at 0. Returns -1 if the list is empty or no item can take focus.
    */
   private int nextFocusable(int index) {
      if(this.itemCount == 0) {
         return -1;
      }

      int remaining = this.itemCount;

      do {
         index = (index + 1) % this.itemCount;
         if(remaining-- <= 0) {
            return -1;
         }
      } while(!this.isFocusable(index));

      return index;
   }

   /**
    * Previous focusable item before index, wrapping; -1 is treated as 0, so the search then starts
    * at the last item. Returns -1 on the same cases as nextFocusable.
    */
   private int prevFocusable(int index) {
      if(this.itemCount == 0) {
         return -1;
      }

      if(index == -1) {
         index = 0;
      }

      int remaining = this.itemCount;

      do {
         index = (index + this.itemCount - 1) % this.itemCount;
         if(remaining-- <= 0) {
            return -1;
         }
      } while(!this.isFocusable(index));

      return index;
   }

   private boolean isFocusable(int index) {
      return this.itemTypes[index] == 0 || this.itemTypes[index] == 3 || this.itemTypes[index] == 4 || this.itemTypes[index] == 5 || this.itemTypes[index] == 7;
   }

   /**
    * Greedy word wrap. Each paragraph is cut where the next character would pass width, less the
    * font's padding and, for the first indentRows lines, indentWidth. A cut moves back to the last
    * space, which neither line keeps, or else to just after a '.' or '/', or else falls before the
    * overflowing character. "ab cd ef" with 10 px characters and width 50 gives "ab cd" and "ef".
    * Empty text gives one empty line. Width must fit at least one character. The font field used
    * is cleared on return.
    */
   private static String[] wrapLines(String text, int width, int indentWidth, int indentRows, boolean useTextFont) {
      char[] breakChars = new char[]{'.', '/'};
      if(useTextFont) {
         width -= wrapFont.getPadding();
      }

      int start = 0;
      int end = 0;
      int length = text.length();
      Vector lines = new Vector();
      int lineCount = 0;
      if(text.length() == 0) {
         lines.addElement(text);
      }

      while(end < length) {
         // "\\n" in the text marks a forced line break
         if((end = text.indexOf("\\n", start)) == -1) {
            end = length;
         }

         boolean paragraphDone = false;

         while(!paragraphDone) {
            int pos = start;
            int lineWidth = 0;
            int lastSpace = -1;
            int maxWidth = width;
            if(lineCount < indentRows) {
               maxWidth -= indentWidth;
            }

            while(lineWidth <= maxWidth && pos < end) {
               char c = text.charAt(pos);
               if(useTextFont) {
                  lineWidth += wrapFont.charWidth(c);
               } else {
                  lineWidth += measureFont.charWidth(c);
               }

               ++pos;
               if(c == ' ') {
                  lastSpace = pos;
               }
            }

            // The rest of the paragraph fits.
            if(pos == end && lineWidth <= maxWidth) {
               paragraphDone = true;
            } else if(lastSpace != -1) {
               pos = lastSpace - 1;
            } else {
               --pos;
               boolean found = false;

               for(int k = pos; k > start && !found; --k) {
                  char c = text.charAt(k);
                  int b = breakChars.length;

                  while(--b >= 0 && !found) {
                     if(c == breakChars[b]) {
                        pos = k + 1;
                        found = true;
                     }
                  }
               }
            }

            lines.addElement(text.substring(start, pos));
            ++lineCount;
            // Steps over the two-character marker after a paragraph, or over the space where the
            // line broke.
            if(paragraphDone && pos < length) {
               pos += 2;
            } else if(lastSpace != -1) {
               ++pos;
            }

            start = pos;
         }
      }

      String[] result = new String[lines.size()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = (String)lines.elementAt(i);
      }

      if(useTextFont) {
         wrapFont = null;
      } else {
         measureFont = null;
      }

      return result;
   }

   /**
    * Sets the screen. Screen 23 starts its page buttons and builds the page label; every other
    * screen except 0 switches the background tile to a different frame drawn from
    * QuizScreen.random(4).
    */
   public final void setScreenType(int type) {
      this.screenType = type;
      if(type == 23) {
         prevButton.setAnimation(1, 1, false);
         nextButton.setAnimation(1, 1, false);
         this.updatePageLabel();
      }

      if(backgroundTile != null && this.screenType != 0) {
         int current = backgroundTile.frame;

         int next;
         do {
            next = QuizScreen.random(4);
         } while(current == next);

         backgroundTile.setFrame(next);
      }

   }

   /**
    * Loads the tab, badge, selection and lock sprites used by paintMenu and paintItemIcon;
    * releaseIcons frees them.
    */
   public static void loadIcons() {
      itemBadges = new Sprite[3];
      itemBadges[0] = new Sprite(Sprite.load(196692), false);
      itemBadges[1] = new Sprite(Sprite.load(196690), false);
      itemBadges[2] = new Sprite(Sprite.load(196694), false);
      slotBackgrounds = new Sprite[4];
      slotIcons = new Sprite[4];
      slotBackgrounds[0] = new Sprite(Sprite.load(196629), false);
      slotBackgrounds[1] = new Sprite(Sprite.load(196645), false);
      slotBackgrounds[2] = new Sprite(Sprite.load(196649), false);
      slotBackgrounds[3] = new Sprite(Sprite.load(131270), false);
      slotIcons[0] = new Sprite(Sprite.load(131081), false);
      slotIcons[1] = new Sprite(Sprite.load(131075), false);
      slotIcons[2] = new Sprite(Sprite.load(131079), false);
      slotIcons[3] = new Sprite(Sprite.load(131077), false);
      selectionSprite = new Sprite(Sprite.load(196722), true);
      if(fallbackLabel != null) {
         fallbackLabel = SoundCanvas.getString(212);
      }

      lockOverlay = new Sprite(Sprite.load(524323), false);
   }

   /**
    * Releases and drops the sprites from loadIcons, so they must have been loaded.
    */
   public static void releaseIcons() {
      slotBackgrounds[0].release();
      slotBackgrounds[1].release();
      slotBackgrounds[2].release();
      slotBackgrounds[3].release();
      slotIcons[0].release();
      slotIcons[1].release();
      slotIcons[2].release();
      slotIcons[3].release();
      slotBackgrounds = null;
      slotIcons = null;
      selectionSprite.release();
      itemBadges[0].release();
      itemBadges[1].release();
      itemBadges[2].release();
      itemBadges = null;
      lockOverlay.release();
      lockOverlay = null;
   }

   /**
    * Only for layout 3 with a focused tab.
    */
   public final int getSubListFocus() {
      return this.subLists[this.focusIndex].focusIndex;
   }

   /**
    * Turning the overlay off also turns off the scanline dimming.
    */
   public final void setFlags(boolean showScrollbar, boolean compactMode, boolean showOverlay) {
      this.showScrollbar = showScrollbar;
      this.compactMode = compactMode;
      this.showOverlay = showOverlay;
      if(!showOverlay) {
         this.scanlines = false;
      }

   }

   /**
    * Header height plus extraHeight.
    */
   private int getHeaderHeight() {
      return this.headerHeight + this.extraHeight;
   }

}
