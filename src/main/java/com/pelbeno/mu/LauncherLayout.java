/*
 * Computes, from a screen size and safe-area insets in dp, the rectangle of every launcher widget
 * using only integer arithmetic. calculate validates the inputs, centers a content column in the
 * safe area, and splits the height left over by the fixed rows between the emblem and the
 * chronicle list. It then stacks the rows from top to bottom with a running y and packs them into
 * a Layout. Rect and Layout build their JSON by hand, and main prints the layout for command-line
 * arguments.
 */
package com.pelbeno.mu;

/** Cálculo puro de la disposición del launcher en dp. */
public final class LauncherLayout {
    private LauncherLayout() {}

    public static final int TOP_MARGIN = 12;
    public static final int BOTTOM_MARGIN = 12;
    public static final int BAR_HEIGHT = 12;
    public static final int EMBLEM_MIN = 80;
    public static final int EMBLEM_MAX = 190;
    public static final int REALM_HEIGHT = 60;
    public static final int ACCOUNT_HEIGHT = 48;
    public static final int ACCOUNT_MAX_WIDTH = 190;
    public static final int SOCIAL_COUNT = 6;
    public static final int SOCIAL_SIZE = 48;
    public static final int CHRONICLE_MIN = 104;
    public static final int CONTENT_MAX_WIDTH = 480;
    public static final int PRIMARY_HEIGHT = 72;
    public static final int REALM_PADDING = 12;
    public static final int CTA_GAP = 10;
    public static final int STAGE_HEIGHT = 24;
    public static final int PROGRESS_GAP = 6;
    public static final int ACTION_HEIGHT = 52;
    public static final int FOOTER_GAP = 8;
    public static final int ACTION_GAP = 6;
    public static final int METRICS_HEIGHT = 28;
    public static final int SIDE_MARGIN = 16;
    public static final int GAP = 8;
    public static final int CHRONICLE_HEADER = 28;
    public static final int ACTION_COUNT = 5;
    public static final int PERCENT_WIDTH = 64;
    public static final int PLAY_NOW_WIDTH = 120;

    /**
     * right() and bottom() give the far edges, so a rect placed at another's bottom() touches it
     * without overlapping.
     */
    public static final class Rect {
        public final int left;
        public final int top;
        public final int width;
        public final int height;

        public Rect(int left, int top, int width, int height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        public int right() {
            return left + width;
        }

        public int bottom() {
            return top + height;
        }

        /**
         * Keys come in a fixed order, and the values are plain ints, so no escaping is needed.
         */
        public String toJson() {
            return "{\"left\":" + left + ",\"top\":" + top + ",\"width\":" + width + ",\"height\":" + height + "}";
        }
    }

    /**
     * Holds every rect that calculate produced; playNow is null when the layout is not
     * progressive, and socials and actions have SOCIAL_COUNT and ACTION_COUNT entries.
     */
    public static final class Layout {
        public final int widthDp;
        public final int heightDp;
        /**
         * True whenever the emblem got less than its preferred size, which happens exactly when
         * the flexible height cannot hold that size plus CHRONICLE_MIN.
         */
        public final boolean compact;
        public final Rect safe;
        public final Rect content;
        public final Rect emblem;
        public final Rect realm;
        public final Rect realmStatus;
        public final Rect realmName;
        public final Rect account;
        public final Rect chronicleHeader;
        public final Rect chronicleList;
        public final Rect[] socials;
        public final Rect stage;
        public final Rect percent;
        public final Rect bar;
        public final Rect metrics;
        public final Rect[] actions;
        public final Rect primary;
        public final Rect playNow;

        private Layout(int widthDp, int heightDp, boolean compact, Rect safe, Rect content, Rect emblem, Rect realm,
                       Rect realmStatus, Rect realmName, Rect account, Rect chronicleHeader, Rect chronicleList,
                       Rect[] socials, Rect stage, Rect percent, Rect bar, Rect metrics, Rect[] actions,
                       Rect primary, Rect playNow) {
            this.widthDp = widthDp;
            this.heightDp = heightDp;
            this.compact = compact;
            this.safe = safe;
            this.content = content;
            this.emblem = emblem;
            this.realm = realm;
            this.realmStatus = realmStatus;
            this.realmName = realmName;
            this.account = account;
            this.chronicleHeader = chronicleHeader;
            this.chronicleList = chronicleList;
            this.socials = socials;
            this.stage = stage;
            this.percent = percent;
            this.bar = bar;
            this.metrics = metrics;
            this.actions = actions;
            this.primary = primary;
            this.playNow = playNow;
        }

        /**
         * Writes the fields in declaration order; a null playNow becomes JSON null through
         * appendRect, and the two arrays are written element by element.
         */
        public String toJson() {
            StringBuilder b = new StringBuilder(2048);
            b.append("{\"widthDp\":").append(widthDp)
                    .append(",\"heightDp\":").append(heightDp)
                    .append(",\"compact\":").append(compact);
            appendRect(b, "safe", safe);
            appendRect(b, "content", content);
            appendRect(b, "emblem", emblem);
            appendRect(b, "realm", realm);
            appendRect(b, "realmStatus", realmStatus);
            appendRect(b, "realmName", realmName);
            appendRect(b, "account", account);
            appendRect(b, "chronicleHeader", chronicleHeader);
            appendRect(b, "chronicleList", chronicleList);
            appendArray(b, "socials", socials);
            appendRect(b, "stage", stage);
            appendRect(b, "percent", percent);
            appendRect(b, "bar", bar);
            appendRect(b, "metrics", metrics);
            appendArray(b, "actions", actions);
            appendRect(b, "primary", primary);
            appendRect(b, "playNow", playNow);
            return b.append('}').toString();
        }

        private static void appendRect(StringBuilder b, String name, Rect rect) {
            b.append(",\"").append(name).append("\":").append(rect == null ? "null" : rect.toJson());
        }

        private static void appendArray(StringBuilder b, String name, Rect[] rects) {
            b.append(",\"").append(name).append("\":[");
            for (int i = 0; i < rects.length; i++) {
                if (i > 0) {
                    b.append(',');
                }
                b.append(rects[i].toJson());
            }
            b.append(']');
        }
    }

    /**
     * The bottom of primary always lands BOTTOM_MARGIN above the safe bottom. The rows other than
     * the emblem and chronicle take 380 dp, both margins included, and the emblem plus chronicle
     * take exactly flexible. When flexible is negative they take zero, and contentTop moves up by
     * the shortfall instead.
     */
    public static Layout calculate(int widthDp, int heightDp, int safeLeft, int safeTop, int safeRight,
                                   int safeBottom, boolean progressive) {
        if (widthDp <= 0 || heightDp <= 0 || safeLeft < 0 || safeTop < 0 || safeRight < 0 || safeBottom < 0) {
            throw new IllegalArgumentException("Dimensiones o insets invalidos");
        }
        int safeWidth = widthDp - safeLeft - safeRight;
        int safeHeight = heightDp - safeTop - safeBottom;
        // The safe area must also be wider than both side margins and taller than one stage row,
        // so contentWidth is at least 1.
        if (safeWidth <= SIDE_MARGIN * 2 || safeHeight <= STAGE_HEIGHT) {
            throw new IllegalArgumentException("No hay superficie segura disponible");
        }
        Rect safe = new Rect(safeLeft, safeTop, safeWidth, safeHeight);
        // The column is capped at 480 dp and centered; for example, a 400 dp wide safe area with
        // no insets gives contentWidth 368 and left 16.
        int contentWidth = Math.min(CONTENT_MAX_WIDTH, safeWidth - SIDE_MARGIN * 2);
        int left = safe.left + (safeWidth - contentWidth) / 2;

        // Alto que queda para emblema y crónica tras los 380 dp fijos del resto de la pantalla.
        int flexible = safeHeight - 380;
        // The preferred emblem is 20% of the safe height, clamped to 80..190; an 800 dp high safe
        // area gives 160.
        int emblemSize = Math.max(EMBLEM_MIN, Math.min(EMBLEM_MAX, Math.round(safeHeight * 0.20f)));
        int chronicleHeight;
        int emblemHeight;
        // There are three cases. If both fit (800 dp: flexible 420), the emblem gets 160 and the
        // chronicle 260. If not (600 dp: flexible 220), the chronicle keeps 104 and the emblem
        // shrinks to 116. Otherwise the chronicle fills first and the emblem gets any remainder
        // below 80, with both zero when flexible is negative.
        if (flexible >= emblemSize + CHRONICLE_MIN) {
            emblemHeight = emblemSize;
            chronicleHeight = flexible - emblemSize;
        } else if (flexible >= EMBLEM_MIN + CHRONICLE_MIN) {
            emblemHeight = flexible - CHRONICLE_MIN;
            chronicleHeight = CHRONICLE_MIN;
        } else {
            chronicleHeight = Math.max(0, Math.min(CHRONICLE_MIN, flexible));
            emblemHeight = Math.max(0, flexible - chronicleHeight);
        }
        boolean compact = emblemHeight < emblemSize;
        // The header is capped by the chronicle height, so the chronicleList height is never
        // negative.
        int headerHeight = Math.min(CHRONICLE_HEADER, chronicleHeight);
        // Si falta alto, el contenido sube lo que no cabe.
        int contentTop = safe.top + TOP_MARGIN + Math.min(0, flexible);

        int y = contentTop;
        Rect emblem = new Rect(left, y, contentWidth, emblemHeight);
        y += emblemHeight + GAP;
        Rect realm = new Rect(left, y, contentWidth, REALM_HEIGHT);
        int accountWidth = Math.min(ACCOUNT_MAX_WIDTH, Math.round(contentWidth * 0.50f));
        // The account box sits inside the realm row, inset 6 dp from its right and top edges, and
        // is at most half the column wide: 368 gives 184.
        Rect account = new Rect(realm.right() - 6 - accountWidth, realm.top + 6,
                accountWidth, ACCOUNT_HEIGHT);
        int realmTextLeft = realm.left + REALM_PADDING;
        // The realm texts fill the space from the realm padding to the account box, less GAP; with
        // the numbers above, that is left 28 and width 158.
        int realmTextWidth = account.left - GAP - realmTextLeft;
        Rect realmStatus = new Rect(realmTextLeft, realm.top + 10, realmTextWidth, 18);
        Rect realmName = new Rect(realmTextLeft, realm.top + 32, realmTextWidth, 20);
        y += REALM_HEIGHT + GAP;
        Rect chronicleHeader = new Rect(left, y, contentWidth, headerHeight);
        Rect chronicleList = new Rect(left, chronicleHeader.bottom(), contentWidth,
                chronicleHeight - headerHeight);
        y += chronicleHeight + GAP;

        Rect[] socials = new Rect[SOCIAL_COUNT];
        for (int i = 0; i < SOCIAL_COUNT; i++) {
            // Each icon is centered in its sixth of the column, and integer division spreads the
            // remainder: 368 gives slots starting at 0, 61 and 122, with a 6 dp inset in the
            // first.
            int startSlot = contentWidth * i / SOCIAL_COUNT;
            int endSlot = contentWidth * (i + 1) / SOCIAL_COUNT;
            socials[i] = new Rect(left + startSlot + (endSlot - startSlot - SOCIAL_SIZE) / 2, y,
                    SOCIAL_SIZE, SOCIAL_SIZE);
        }
        y += SOCIAL_SIZE + GAP;
        // The percent label is right-aligned, and the stage label takes the rest of the row minus
        // GAP.
        Rect percent = new Rect(left + contentWidth - PERCENT_WIDTH, y, PERCENT_WIDTH, STAGE_HEIGHT);
        Rect stage = new Rect(left, y, contentWidth - PERCENT_WIDTH - GAP, STAGE_HEIGHT);
        y += STAGE_HEIGHT + PROGRESS_GAP;
        Rect bar = new Rect(left, y, contentWidth, BAR_HEIGHT);
        // This literal 4 dp gap counts toward the 380 dp fixed height, so changing any row height
        // or gap here means updating that number.
        y += BAR_HEIGHT + 4;
        Rect metrics = new Rect(left, y, contentWidth, METRICS_HEIGHT);
        y += METRICS_HEIGHT + FOOTER_GAP;
        Rect[] actions = new Rect[ACTION_COUNT];
        // The gaps are taken out first and the rest is split into five slots, each shifted right
        // by the gaps before it, so the last slot ends exactly at the column's right edge: 368
        // gives widths 68, 69, 69, 69 and 69.
        int actionsWidth = contentWidth - ACTION_GAP * (ACTION_COUNT - 1);
        for (int i = 0; i < ACTION_COUNT; i++) {
            int startSlot = actionsWidth * i / ACTION_COUNT;
            int endSlot = actionsWidth * (i + 1) / ACTION_COUNT;
            actions[i] = new Rect(left + startSlot + i * ACTION_GAP, y, endSlot - startSlot, ACTION_HEIGHT);
        }
        y += ACTION_HEIGHT + CTA_GAP;
        // In progressive mode, primary shares its row with a PLAY_NOW_WIDTH button on the right;
        // otherwise playNow is null and primary spans the whole column.
        Rect playNow = progressive
                ? new Rect(left + contentWidth - PLAY_NOW_WIDTH, y, PLAY_NOW_WIDTH, PRIMARY_HEIGHT) : null;
        Rect primary = new Rect(left, y, progressive ? contentWidth - PLAY_NOW_WIDTH - GAP : contentWidth,
                PRIMARY_HEIGHT);

        // content runs from contentTop, which can lie above the safe top when height is short,
        // down to the bottom of primary.
        Rect content = new Rect(left, contentTop, contentWidth, primary.bottom() - contentTop);
        return new Layout(widthDp, heightDp, compact, safe, content, emblem, realm, realmStatus, realmName, account,
                chronicleHeader, chronicleList, socials, stage, percent, bar, metrics, actions, primary, playNow);
    }

    /**
     * The arguments are width, height, an optional progressive flag, and then insets filled in
     * left, top, right, bottom order, with 0 for any omitted; parseBoolean treats anything but
     * "true" in any case as false.
     */
    public static void main(String[] args) {
        if (args.length < 2 || args.length > 7) {
            throw new IllegalArgumentException("ancho alto [progresiva] [izq arriba der abajo]");
        }
        boolean progressive = args.length >= 3 && Boolean.parseBoolean(args[2]);
        int left = args.length >= 4 ? Integer.parseInt(args[3]) : 0;
        int top = args.length >= 5 ? Integer.parseInt(args[4]) : 0;
        int right = args.length >= 6 ? Integer.parseInt(args[5]) : 0;
        int bottom = args.length >= 7 ? Integer.parseInt(args[6]) : 0;
        System.out.println(calculate(Integer.parseInt(args[0]), Integer.parseInt(args[1]), left, top, right, bottom,
                progressive).toJson());
    }
}
