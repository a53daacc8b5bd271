/*
 * Converts integer codes through one fixed 256-entry table. mapKey looks up a code from 0 to 255
 * by index and passes any other value through unchanged; unmapKey searches the table for a value
 * and returns its index. Every entry is distinct, so unmapKey(mapKey(k)) gives back k for each k
 * in 0–255.
 */
package com.milerel.kclientlibv40;

public class KeyCodeTable {

	  /**
	   * Indexed by the input code and written only by the static block. That block fills every
	   * slot from 0x00 to 0xff once, so no slot keeps Java's default 0.
	   */
	  static final int[] keyMap = new int[256];
	  static {
	    keyMap[0x00] = 1000;
	    // Slots given no other value hold 1000 plus their index, e.g. 0x05 holds 1005 and 0xff
	    // holds 1255. These lie above every other value in the table, the highest of which is 190.
	    keyMap[0x01] = 1001;
	    keyMap[0x02] = 1002;
	    keyMap[0x03] = 1003;
	    keyMap[0x04] = 27;
	    keyMap[0x05] = 1005;
	    keyMap[0x06] = 1006;
	    keyMap[0x07] = 48;
	    keyMap[0x08] = 49;
	    keyMap[0x09] = 50;
	    keyMap[0x0a] = 51;
	    keyMap[0x0b] = 52;
	    keyMap[0x0c] = 53;
	    keyMap[0x0d] = 54;
	    keyMap[0x0e] = 55;
	    keyMap[0x0f] = 56;
	    keyMap[0x10] = 57;
	    keyMap[0x11] = 1017;
	    keyMap[0x12] = 1018;
	    keyMap[0x13] = 38;
	    keyMap[0x14] = 40;
	    keyMap[0x15] = 37;
	    keyMap[0x16] = 39;
	    keyMap[0x17] = 1023;
	    keyMap[0x18] = 1024;
	    keyMap[0x19] = 1025;
	    keyMap[0x1a] = 1026;
	    keyMap[0x1b] = 1027;
	    keyMap[0x1c] = 1028;
	    keyMap[0x1d] = 65;
	    keyMap[0x1e] = 66;
	    keyMap[0x1f] = 67;
	    keyMap[0x20] = 68;
	    keyMap[0x21] = 69;
	    keyMap[0x22] = 70;
	    keyMap[0x23] = 71;
	    keyMap[0x24] = 72;
	    keyMap[0x25] = 73;
	    keyMap[0x26] = 74;
	    keyMap[0x27] = 75;
	    keyMap[0x28] = 76;
	    keyMap[0x29] = 77;
	    keyMap[0x2a] = 78;
	    keyMap[0x2b] = 79;
	    keyMap[0x2c] = 80;
	    keyMap[0x2d] = 81;
	    keyMap[0x2e] = 82;
	    keyMap[0x2f] = 83;
	    keyMap[0x30] = 84;
	    keyMap[0x31] = 85;
	    keyMap[0x32] = 86;
	    keyMap[0x33] = 87;
	    keyMap[0x34] = 88;
	    keyMap[0x35] = 89;
	    keyMap[0x36] = 90;
	    keyMap[0x37] = 188;
	    keyMap[0x38] = 190;
	    keyMap[0x39] = 18;
	    keyMap[0x3a] = 1058;
	    keyMap[0x3b] = 16;
	    keyMap[0x3c] = 1060;
	    keyMap[0x3d] = 9;
	    keyMap[0x3e] = 32;
	    keyMap[0x3f] = 1063;
	    keyMap[0x40] = 1064;
	    keyMap[0x41] = 1065;
	    keyMap[0x42] = 13;
	    keyMap[0x43] = 8;
	    keyMap[0x44] = 1068;
	    keyMap[0x45] = 189;
	    keyMap[0x46] = 1070;
	    keyMap[0x47] = 1071;
	    keyMap[0x48] = 1072;
	    keyMap[0x49] = 1073;
	    keyMap[0x4a] = 1074;
	    keyMap[0x4b] = 1075;
	    keyMap[0x4c] = 1076;
	    keyMap[0x4d] = 1077;
	    keyMap[0x4e] = 1078;
	    keyMap[0x4f] = 1079;
	    keyMap[0x50] = 1080;
	    keyMap[0x51] = 187;
	    keyMap[0x52] = 1082;
	    keyMap[0x53] = 1083;
	    keyMap[0x54] = 1084;
	    keyMap[0x55] = 1085;
	    keyMap[0x56] = 1086;
	    keyMap[0x57] = 1087;
	    keyMap[0x58] = 1088;
	    keyMap[0x59] = 1089;
	    keyMap[0x5a] = 1090;
	    keyMap[0x5b] = 1091;
	    keyMap[0x5c] = 33;
	    keyMap[0x5d] = 34;
	    keyMap[0x5e] = 1094;
	    keyMap[0x5f] = 1095;
	    keyMap[0x60] = 1096;
	    keyMap[0x61] = 1097;
	    keyMap[0x62] = 1098;
	    keyMap[0x63] = 1099;
	    keyMap[0x64] = 1100;
	    keyMap[0x65] = 1101;
	    keyMap[0x66] = 1102;
	    keyMap[0x67] = 1103;
	    keyMap[0x68] = 1104;
	    keyMap[0x69] = 1105;
	    keyMap[0x6a] = 1106;
	    keyMap[0x6b] = 1107;
	    keyMap[0x6c] = 1108;
	    keyMap[0x6d] = 1109;
	    keyMap[0x6e] = 1110;
	    keyMap[0x6f] = 1111;
	    keyMap[0x70] = 1112;
	    keyMap[0x71] = 1113;
	    keyMap[0x72] = 1114;
	    keyMap[0x73] = 20;
	    keyMap[0x74] = 1116;
	    keyMap[0x75] = 1117;
	    keyMap[0x76] = 1118;
	    keyMap[0x77] = 1119;
	    keyMap[0x78] = 1120;
	    keyMap[0x79] = 1121;
	    keyMap[0x7a] = 36;
	    keyMap[0x7b] = 35;
	    keyMap[0x7c] = 1124;
	    keyMap[0x7d] = 1125;
	    keyMap[0x7e] = 1126;
	    keyMap[0x7f] = 1127;
	    keyMap[0x80] = 1128;
	    keyMap[0x81] = 1129;
	    keyMap[0x82] = 1130;
	    keyMap[0x83] = 112;
	    keyMap[0x84] = 113;
	    keyMap[0x85] = 114;
	    keyMap[0x86] = 115;
	    keyMap[0x87] = 116;
	    keyMap[0x88] = 117;
	    keyMap[0x89] = 118;
	    keyMap[0x8a] = 119;
	    keyMap[0x8b] = 120;
	    keyMap[0x8c] = 121;
	    keyMap[0x8d] = 122;
	    keyMap[0x8e] = 123;
	    keyMap[0x8f] = 144;
	    keyMap[0x90] = 96;
	    keyMap[0x91] = 97;
	    keyMap[0x92] = 98;
	    keyMap[0x93] = 99;
	    keyMap[0x94] = 100;
	    keyMap[0x95] = 101;
	    keyMap[0x96] = 102;
	    keyMap[0x97] = 103;
	    keyMap[0x98] = 104;
	    keyMap[0x99] = 105;
	    keyMap[0x9a] = 110;
	    keyMap[0x9b] = 106;
	    keyMap[0x9c] = 109;
	    keyMap[0x9d] = 107;
	    keyMap[0x9e] = 108;
	    keyMap[0x9f] = 1159;
	    keyMap[0xa0] = 1160;
	    keyMap[0xa1] = 1161;
	    keyMap[0xa2] = 1162;
	    keyMap[0xa3] = 1163;
	    keyMap[0xa4] = 1164;
	    keyMap[0xa5] = 1165;
	    keyMap[0xa6] = 1166;
	    keyMap[0xa7] = 1167;
	    keyMap[0xa8] = 1168;
	    keyMap[0xa9] = 1169;
	    keyMap[0xaa] = 1170;
	    keyMap[0xab] = 1171;
	    keyMap[0xac] = 1172;
	    keyMap[0xad] = 1173;
	    keyMap[0xae] = 1174;
	    keyMap[0xaf] = 1175;
	    keyMap[0xb0] = 1176;
	    keyMap[0xb1] = 1177;
	    keyMap[0xb2] = 1178;
	    keyMap[0xb3] = 1179;
	    keyMap[0xb4] = 1180;
	    keyMap[0xb5] = 1181;
	    keyMap[0xb6] = 1182;
	    keyMap[0xb7] = 1183;
	    keyMap[0xb8] = 1184;
	    keyMap[0xb9] = 1185;
	    keyMap[0xba] = 1186;
	    keyMap[0xbb] = 1187;
	    keyMap[0xbc] = 1188;
	    keyMap[0xbd] = 1189;
	    keyMap[0xbe] = 1190;
	    keyMap[0xbf] = 1191;
	    keyMap[0xc0] = 1192;
	    keyMap[0xc1] = 1193;
	    keyMap[0xc2] = 1194;
	    keyMap[0xc3] = 1195;
	    keyMap[0xc4] = 1196;
	    keyMap[0xc5] = 1197;
	    keyMap[0xc6] = 1198;
	    keyMap[0xc7] = 1199;
	    keyMap[0xc8] = 1200;
	    keyMap[0xc9] = 1201;
	    keyMap[0xca] = 1202;
	    keyMap[0xcb] = 1203;
	    keyMap[0xcc] = 1204;
	    keyMap[0xcd] = 1205;
	    keyMap[0xce] = 1206;
	    keyMap[0xcf] = 1207;
	    keyMap[0xd0] = 1208;
	    keyMap[0xd1] = 1209;
	    keyMap[0xd2] = 1210;
	    keyMap[0xd3] = 1211;
	    keyMap[0xd4] = 1212;
	    keyMap[0xd5] = 1213;
	    keyMap[0xd6] = 1214;
	    keyMap[0xd7] = 1215;
	    keyMap[0xd8] = 1216;
	    keyMap[0xd9] = 1217;
	    keyMap[0xda] = 1218;
	    keyMap[0xdb] = 1219;
	    keyMap[0xdc] = 1220;
	    keyMap[0xdd] = 1221;
	    keyMap[0xde] = 1222;
	    keyMap[0xdf] = 1223;
	    keyMap[0xe0] = 1224;
	    keyMap[0xe1] = 1225;
	    keyMap[0xe2] = 1226;
	    keyMap[0xe3] = 1227;
	    keyMap[0xe4] = 1228;
	    keyMap[0xe5] = 1229;
	    keyMap[0xe6] = 1230;
	    keyMap[0xe7] = 1231;
	    keyMap[0xe8] = 1232;
	    keyMap[0xe9] = 1233;
	    keyMap[0xea] = 1234;
	    keyMap[0xeb] = 1235;
	    keyMap[0xec] = 1236;
	    keyMap[0xed] = 1237;
	    keyMap[0xee] = 1238;
	    keyMap[0xef] = 1239;
	    keyMap[0xf0] = 1240;
	    keyMap[0xf1] = 1241;
	    keyMap[0xf2] = 1242;
	    keyMap[0xf3] = 1243;
	    keyMap[0xf4] = 1244;
	    keyMap[0xf5] = 1245;
	    keyMap[0xf6] = 1246;
	    keyMap[0xf7] = 1247;
	    keyMap[0xf8] = 1248;
	    keyMap[0xf9] = 1249;
	    keyMap[0xfa] = 1250;
	    keyMap[0xfb] = 1251;
	    keyMap[0xfc] = 1252;
	    keyMap[0xfd] = 1253;
	    keyMap[0xfe] = 1254;
	    keyMap[0xff] = 1255;
	  }
	  
	  /**
	   * For example, 0x04 maps to 27, while -1 or 300 comes back unchanged; the range check keeps
	   * such values from indexing past the array.
	   */
	  static int mapKey(int k) {
		  int key = k;
		  
		  if(k >= 0 &&  k <= 255)
			  key = keyMap[k]; 
		  
		  return key;
	  }
	  
	  static int unmapKey(int k) {

		  // A linear scan of up to 256 entries per call; since the values are distinct, the first
		  // match is the only one.
		  for(int i = 0; i < keyMap.length; i++)
		  {
			  if(keyMap[i] == k) {
				  return i;
			  }
		  }

		  // 0 also means "not found", so it can't be told apart from unmapKey(1000), whose match
		  // is index 0. unmapKey(0) returns 0 this way, as no slot holds 0. unmapKey(300) also
		  // gives 0, although mapKey(300) is 300.
		  return 0;
	  }
}
