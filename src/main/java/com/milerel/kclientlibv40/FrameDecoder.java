package com.milerel.kclientlibv40;

/**
 * The GS1 application identifiers of a GS1-128 / GS1 DataMatrix data string. Each id is 2 to 4
 * digits and no id is the start of another, so the first of the 2, 3 and 4 character prefixes that
 * findField knows is the field id. A field of predefined length ends after that many characters;
 * any other field ends at the separator character or after its maximum length.
 */
public class FrameDecoder {

	/**
	 * Id, predefined length (0 for a field that ends at a separator) and maximum length of the data
	 * that follows the id. For 23 and for 310 to 369 the caller reads the length digit itself; 390
	 * to 393 and 703 are followed by one digit and then up to the maximum length.
	 */
	private static final Object[][] FIELDS = {
		{"00", 18, 18}, {"01", 14, 14}, {"02", 14, 14}, {"03", 14, 14}, {"04", 16, 16},
		{"10", 0, 20}, {"11", 6, 6}, {"12", 6, 6}, {"13", 6, 6}, {"14", 6, 6}, {"15", 6, 6},
		{"16", 6, 6}, {"17", 6, 6}, {"18", 6, 6}, {"19", 6, 6}, {"20", 2, 2}, {"21", 0, 20},
		{"22", 0, 20}, {"23", 0, 19}, {"240", 0, 30}, {"241", 0, 30}, {"242", 0, 6},
		{"243", 0, 20}, {"250", 0, 30}, {"251", 0, 30}, {"253", 0, 30}, {"254", 0, 20},
		{"255", 0, 25}, {"30", 0, 8},
		{"310", 6, 6}, {"311", 6, 6}, {"312", 6, 6}, {"313", 6, 6}, {"314", 6, 6}, {"315", 6, 6},
		{"316", 6, 6}, {"320", 6, 6}, {"321", 6, 6}, {"322", 6, 6}, {"323", 6, 6}, {"324", 6, 6},
		{"325", 6, 6}, {"326", 6, 6}, {"327", 6, 6}, {"328", 6, 6}, {"329", 6, 6}, {"330", 6, 6},
		{"331", 6, 6}, {"332", 6, 6}, {"333", 6, 6}, {"334", 6, 6}, {"335", 6, 6}, {"336", 6, 6},
		{"337", 6, 6}, {"340", 6, 6}, {"341", 6, 6}, {"342", 6, 6}, {"343", 6, 6}, {"344", 6, 6},
		{"345", 6, 6}, {"346", 6, 6}, {"347", 6, 6}, {"348", 6, 6}, {"349", 6, 6}, {"350", 6, 6},
		{"351", 6, 6}, {"352", 6, 6}, {"353", 6, 6}, {"354", 6, 6}, {"355", 6, 6}, {"356", 6, 6},
		{"357", 6, 6}, {"360", 6, 6}, {"361", 6, 6}, {"362", 6, 6}, {"363", 6, 6}, {"364", 6, 6},
		{"365", 6, 6}, {"366", 6, 6}, {"367", 6, 6}, {"368", 6, 6}, {"369", 6, 6},
		{"37", 0, 8}, {"390", 0, 15}, {"391", 0, 18}, {"392", 0, 15}, {"393", 0, 18},
		{"394", 0, 4}, {"395", 0, 6}, {"400", 0, 30}, {"401", 0, 30}, {"402", 0, 17},
		{"403", 0, 30}, {"410", 13, 13}, {"411", 13, 13}, {"412", 13, 13}, {"413", 13, 13},
		{"414", 13, 13}, {"415", 13, 13}, {"416", 13, 13}, {"417", 13, 13}, {"420", 0, 20},
		{"421", 0, 12}, {"422", 0, 3}, {"423", 0, 15}, {"424", 0, 3}, {"425", 0, 15},
		{"426", 0, 3}, {"427", 0, 3}, {"7001", 0, 13}, {"7002", 0, 30}, {"7003", 0, 10},
		{"7004", 0, 4}, {"7005", 0, 12}, {"7006", 0, 6}, {"7007", 0, 12}, {"7008", 0, 3},
		{"7009", 0, 10}, {"7010", 0, 2}, {"7020", 0, 20}, {"7021", 0, 20}, {"7022", 0, 20},
		{"7023", 0, 30}, {"703", 0, 30}, {"7040", 0, 4}, {"710", 0, 20}, {"711", 0, 20},
		{"712", 0, 20}, {"713", 0, 20}, {"714", 0, 20}, {"7230", 0, 30}, {"7240", 0, 20},
		{"8001", 0, 14}, {"8002", 0, 20}, {"8003", 0, 30}, {"8004", 0, 30}, {"8005", 0, 6},
		{"8006", 0, 18}, {"8007", 0, 34}, {"8008", 0, 12}, {"8009", 0, 50}, {"8010", 0, 30},
		{"8011", 0, 12}, {"8012", 0, 20}, {"8013", 0, 25}, {"8017", 0, 18}, {"8018", 0, 18},
		{"8019", 0, 10}, {"8020", 0, 25}, {"8026", 0, 18}, {"8110", 0, 70}, {"8111", 0, 4},
		{"8112", 0, 70}, {"8200", 0, 70}, {"90", 0, 30}, {"91", 0, 90}, {"92", 0, 90},
		{"93", 0, 90}, {"94", 0, 90}, {"95", 0, 90}, {"96", 0, 90}, {"97", 0, 90}, {"98", 0, 90},
		{"99", 0, 90},
	};

	/**
	 * The character that ends a field of no predefined length.
	 */
	char separator;

	public FrameDecoder(char separator) {
		this.separator = separator;
	}

	/**
	 * Returns the index of the field whose id is exactly id, or -1.
	 */
	int findField(String id) {
		for (int i = 0; i < FIELDS.length; i++)
			if (FIELDS[i][0].equals(id))
				return i;
		return -1;
	}

	/**
	 * fixedLength is set when the field has a predefined length, which goes to length; maxLength
	 * gets the most characters the field may hold.
	 */
	void getFieldFormat(int index, BoolResult fixedLength, IntHolder length, IntHolder maxLength) {
		int predefined = (Integer)FIELDS[index][1];
		fixedLength.value = predefined > 0;
		length.value = predefined;
		maxLength.value = (Integer)FIELDS[index][2];
	}

	/**
	 * Returns the id followed by the content, the content first left-padded with zeros to padLength
	 * characters, or "" for an unknown id or empty content. needsSeparator is set when the field
	 * has no predefined length, so that a separator must come before the next field.
	 */
	String encodeField(String id, String content, int padLength, BoolResult needsSeparator) {
		needsSeparator.value = false;
		int index = -1;
		for (int len = 2; index == -1 && len <= 4 && len <= id.length(); len++)
			index = findField(id.substring(0, len));
		if (index == -1 || content.equals(""))
			return "";
		StringBuilder data = new StringBuilder(content);
		while (data.length() < padLength)
			data.insert(0, '0');
		needsSeparator.value = (Integer)FIELDS[index][1] == 0;
		return id + data;
	}
}
