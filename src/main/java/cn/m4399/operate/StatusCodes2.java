/*
 * Holds public int constants, each named CODE_ followed by its own value. Blank lines group them
 * into pairs, and into triples in the middle run.
 */
package cn.m4399.operate;

/**
 * Integer code constants.
 */
//@formatter:off
public class StatusCodes2
{
	/**
	 * As static final ints with constant values, these are inlined into calling classes at compile
	 * time, so a changed value reaches callers only after they are recompiled. Values within and
	 * across groups are not in numeric order, so look constants up by name.
	 */
	public static final int CODE_47 = 47;
	public static final int CODE_149 = 149;

	public static final int CODE_48 = 48;
	public static final int CODE_150 = 150;

	public static final int CODE_49 = 49;
	public static final int CODE_151 = 151;

	public static final int CODE_50 = 50;
	public static final int CODE_156 = 156;

	public static final int CODE_77 = 77;
	public static final int CODE_157 = 157;

	public static final int CODE_51 = 51;
	public static final int CODE_158 = 158;

	public static final int CODE_54 = 54;
	public static final int CODE_159 = 159;

	public static final int CODE_53 = 53;
	public static final int CODE_160 = 160;

	public static final int CODE_101 = 101;
	public static final int CODE_39 = 39;

	public static final int CODE_102 = 102;
	public static final int CODE_164 = 164;

	public static final int CODE_103 = 103;
	public static final int CODE_165 = 165;

	public static final int CODE_107 = 107;
	public static final int CODE_166 = 166;

	public static final int CODE_108 = 108;
	public static final int CODE_167 = 167;

	public static final int CODE_110 = 110;
	public static final int CODE_168 = 168;

	public static final int CODE_181 = 181;
	public static final int CODE_169 = 169;

	public static final int CODE_111 = 111;
	public static final int CODE_170 = 170;

	public static final int CODE_114 = 114;
	public static final int CODE_171 = 171;

	public static final int CODE_136 = 136;
	public static final int CODE_172 = 172;

	public static final int CODE_137 = 137;
	public static final int CODE_173 = 173;

	public static final int CODE_138 = 138;
	public static final int CODE_174 = 174;

	public static final int CODE_135 = 135;
	public static final int CODE_175 = 175;

	public static final int CODE_112 = 112;
	public static final int CODE_176 = 176;

	public static final int CODE_113 = 113;
	public static final int CODE_202 = 202;

	public static final int CODE_139 = 139;
	public static final int CODE_177 = 177;

	public static final int CODE_140 = 140;
	public static final int CODE_178 = 178;

	public static final int CODE_141 = 141;
	public static final int CODE_179 = 179;

	/**
	 * From here through CODE_99, each group holds three constants instead of two.
	 */
	public static final int CODE_1 = 1;
	public static final int CODE_142 = 142;
	public static final int CODE_209 = 209;

	public static final int CODE_2 = 2;
	public static final int CODE_143 = 143;
	public static final int CODE_180 = 180;

	public static final int CODE_3 = 3;
	public static final int CODE_58 = 58;
	public static final int CODE_193 = 193;

	public static final int CODE_4 = 4;
	public static final int CODE_59 = 59;
	public static final int CODE_194 = 194;

	public static final int CODE_5 = 5;
	public static final int CODE_60 = 60;
	public static final int CODE_195 = 195;

	public static final int CODE_130 = 130;
	public static final int CODE_66 = 66;
	public static final int CODE_196 = 196;

	public static final int CODE_144 = 144;
	public static final int CODE_67 = 67;
	public static final int CODE_197 = 197;

	public static final int CODE_30 = 30;
	public static final int CODE_68 = 68;
	public static final int CODE_198 = 198;

	public static final int CODE_31 = 31;
	public static final int CODE_69 = 69;
	public static final int CODE_199 = 199;

	public static final int CODE_32 = 32;
	public static final int CODE_70 = 70;
	public static final int CODE_203 = 203;

	public static final int CODE_120 = 120;
	public static final int CODE_71 = 71;
	public static final int CODE_212 = 212;

	public static final int CODE_121 = 121;
	public static final int CODE_72 = 72;
	public static final int CODE_213 = 213;

	public static final int CODE_118 = 118;
	public static final int CODE_73 = 73;
	public static final int CODE_214 = 214;

	public static final int CODE_119 = 119;
	public static final int CODE_97 = 97;
	public static final int CODE_215 = 215;

	public static final int CODE_124 = 124;
	public static final int CODE_98 = 98;
	public static final int CODE_216 = 216;

	public static final int CODE_64 = 64;
	public static final int CODE_100 = 100;
	public static final int CODE_78 = 78;

	public static final int CODE_61 = 61;
	public static final int CODE_65 = 65;
	public static final int CODE_99 = 99;

	/**
	 * Pairs resume here and run to the end of the class.
	 */
	public static final int CODE_74 = 74;
	public static final int CODE_122 = 122;

	public static final int CODE_75 = 75;
	public static final int CODE_123 = 123;

	public static final int CODE_76 = 76;
	public static final int CODE_145 = 145;

	public static final int CODE_104 = 104;
	public static final int CODE_146 = 146;

	public static final int CODE_105 = 105;
	public static final int CODE_147 = 147;

	public static final int CODE_106 = 106;
	public static final int CODE_152 = 152;

	public static final int CODE_45 = 45;
	public static final int CODE_153 = 153;

	public static final int CODE_46 = 46;
	public static final int CODE_148 = 148;
}
//@formatter:on
