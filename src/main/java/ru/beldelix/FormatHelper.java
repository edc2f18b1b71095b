package ru.beldelix;

public class FormatHelper {

	/**
	 * Converts the minutes or seconds into zero-padded format. Works only for values in range of 0 to 99
	 * appends the processed value to another string representation and returns it back
	 * @param time
	 * @return "00" if 0, "07" if 7 or "44" if 44
	 */
	public static StringBuilder zeroPaddingAppendTwoDigitNumber(int time, StringBuilder sb) {
		// Only 0..99 gives two digits, for example 7 becomes "07". Negative or three-digit values
		// append non-digit characters.
		if (time == 0) {
			sb.append('0');
			sb.append('0');
		} else if (time < 10) {
			sb.append('0');
			sb.append((char)('0' + time));
		} else {
			sb.append((char)('0' + (time / 10)));
			sb.append((char)('0' + (time % 10)));
		}
		return sb;
	}
	
	/**
	 * Converts the minutes or seconds into zero-free format. Works only for values in range of 0 to 99
	 * appends the processed value to another string representation and returns it back
	 * @param time
	 * @return "0" if 0, "7" if 7 or "44" if 44
	 */
	public static StringBuilder appendTwoDigitNumber(int time, StringBuilder sb) {
		// This is the same as the padded variant, except that values below 10 append a single
		// digit.
		if (time == 0) {
			sb.append('0');
		} else if (time < 10) {
			sb.append((char)('0' + time));
		} else {
			sb.append((char)('0' + (time / 10)));
			sb.append((char)('0' + (time % 10)));
		}
		return sb;
	}
	
}
