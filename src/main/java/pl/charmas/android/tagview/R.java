package pl.charmas.android.tagview;

public final class R {

	public static final class attr {
		public static final int tagCornerRadius = 0x7f01017d;
		public static final int tagPadding = 0x7f01017e;
		public static final int tagUppercase = 0x7f01017f;
		public static final int tagViewStyle = 0x7f010003;
	}

	public static final class style {
		public static final int Widget = 0x7f0d0157;
		public static final int Widget_TagView = 0x7f0d01aa;
	}

	public static final class styleable {

        public static final int[] TagView = {
			0x7f01017d, 0x7f01017e, 0x7f01017f, 0x7f010180,
			0x7f010181, 0x7f010182, 0x7f010183, 0x7f010184,
			0x7f010185
		};

		public static final int TagView_tagCornerRadius = 0;
		public static final int TagView_tagPadding = 1;
		public static final int TagView_tagUppercase = 2;
		public static final int TagView_lineMargin = 3;
		public static final int TagView_tagMargin = 4;
		public static final int TagView_textPaddingLeft = 5;
		public static final int TagView_textPaddingRight = 6;
		public static final int TagView_textPaddingTop = 7;
		public static final int TagView_textPaddingBottom = 8;

	}

}
