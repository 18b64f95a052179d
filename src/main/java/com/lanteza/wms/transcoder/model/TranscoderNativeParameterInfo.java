/*
 * Builds a registry of native transcoder settings once, at class initialization, and answers
 * lookups against it. Three four-column string tables describe video-encode settings for three
 * encoder implementations. The static block turns each row into a TranscoderNativeParameterHolder,
 * gives it a numeric setting index and a data type code, and files it under its lower-cased name
 * in a per-implementation inner map, while one hand-built holder forms the video-decode map. The
 * two outer maps are keyed by prefix strings, and some prefixes share the same inner map object.
 * Lookup methods pick an inner map from an implementation code or from a prefix carried in the
 * setting name, and the resolve methods run each configured name and value through those lookups
 * to build the list of values to hand on.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static state and static methods, so no instance is ever needed. Every table and map
 * is filled before any method here runs, because calling a static method triggers class
 * initialization, which runs the static block first.
 */
public class TranscoderNativeParameterInfo
{
	/**
	 * Prefix constants exposed to callers. The static block and the lookups build their map keys
	 * separately, so changing one of these constants does not change which key a map is stored
	 * under.
	 */
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";
    /**
     * Each row is one encode setting: column 0 is the setting name, used lower-cased as its map
     * key; column 1 is the type name; column 2 is the native type; column 3 is the description.
     * Row position matters because the static block sets the index to 10000 plus the row.
     * Inserting a row therefore shifts the index of every row after it.
     */
    public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = new String[][] 
	{
    	{ FileChunk.toString(7*43, "") , FileChunk.toString(882/210, "") , FileChunk.toString(26+125, "") , FileChunk.toString(5+109, "")},
    	{ FileChunk.toString(35*23, "") , Base64.substring("", 106/33) , Base64.substring("", 8-(-30)) , FileChunk.toString(1514/254, "")},
    	{ Base64.substring("", 91+(-19)) , Base64.substring("", 47*55) , Base64.substring("", 17*43) , Base64.substring("", 1529/247)},
    	{ Base64.substring("", 83+(-29)) , Base64.substring("", 72-45) , Base64.substring("", 604/107) , FileChunk.toString(12-(-13), "")},
    	{ Base64.substring("", 17*53) , FileChunk.toString(1084/187, "") , FileChunk.toString(53*11, "") , Base64.substring("", 97-66)},
    	{ Base64.substring("", 370/113) , Base64.substring("", 45*45) , Base64.substring("", 9-8) , Base64.substring("", 49*11)},
    	{ FileChunk.toString((-24)-59, "") , Base64.substring("", (-43)-2) , Base64.substring("", 42+78) , Base64.substring("", 101+107)},
    	{ Base64.substring("", 92-5) , FileChunk.toString(62-(-46), "") , Base64.substring("", 8-(-48)) , Base64.substring("", 528/132)},
    	{ FileChunk.toString(62-(-26), "") , FileChunk.toString(441/102, "") , Base64.substring("", 7+68) , Base64.substring("", 47*5)},
    	{ Base64.substring("", 105+110) , FileChunk.toString(50-42, "") , FileChunk.toString(57-50, "") , FileChunk.toString(957/142, "")},
    	{ Base64.substring("", 485/79) , Base64.substring("", 31*33) , FileChunk.toString(118+11, "") , Base64.substring("", 122-53)},
    	{ FileChunk.toString(460/70, "") , Base64.substring("", 10+20) , FileChunk.toString(53+111, "") , FileChunk.toString(120-86, "")},
    	{ Base64.substring("", 645/206) , Base64.substring("", 321/91) , FileChunk.toString(31*63, "") , Base64.substring("", 792/124)},
    	{ FileChunk.toString(27*19, "") , Base64.substring("", 74-42) , FileChunk.toString(63-27, "") , Base64.substring("", 6-31)},
    	{ Base64.substring("", 611/98) , Base64.substring("", 43*3) , Base64.substring("", 3*17) , FileChunk.toString((-18)-29, "")},
    	{ Base64.substring("", 43+3) , FileChunk.toString(51*51, "") , FileChunk.toString(13*53, "") , FileChunk.toString(815/162, "")},
    	{ FileChunk.toString(1287/193, "") , Base64.substring("", 16+100) , Base64.substring("", 49-13) , Base64.substring("", 45+24)},
    	{ FileChunk.toString(14+8, "") , FileChunk.toString(33*33, "") , FileChunk.toString(856/145, "") , FileChunk.toString(365/90, "")},
    	{ FileChunk.toString(31*15, "") , FileChunk.toString(316/103, "") , FileChunk.toString(840/252, "") , FileChunk.toString(41-(-46), "")},
    	{ Base64.substring("", 23*9) , FileChunk.toString(38+88, "") , FileChunk.toString((-15)-3, "") , FileChunk.toString(37*37, "")},
    	{ Base64.substring("", 322/101) , FileChunk.toString(14+59, "") , Base64.substring("", 76+45) , Base64.substring("", (-18)-(-42))},
    	{ FileChunk.toString(17*19, "") , Base64.substring("", 1200/252) , Base64.substring("", 59+57) , Base64.substring("", 37+32)},
    	{ Base64.substring("", 456/121) , FileChunk.toString(5*43, "") , Base64.substring("", 59-61) , Base64.substring("", 30+55)},
    	{ Base64.substring("", 893/200) , Base64.substring("", 1033/219) , Base64.substring("", (-40)-32) , FileChunk.toString(22-41, "")},
    	{ FileChunk.toString(1141/237, "") , FileChunk.toString(717/125, "") , FileChunk.toString(40-19, "") , FileChunk.toString(118+6, "")},
    	{ FileChunk.toString(51*15, "") , FileChunk.toString(220/32, "") , FileChunk.toString(87+97, "") , FileChunk.toString(395/58, "")},
    	{ Base64.substring("", 608/140) , FileChunk.toString(63*5, "") , Base64.substring("", 5*41) , FileChunk.toString(43+59, "")},
    	{ FileChunk.toString(53-(-47), "") , FileChunk.toString(79+11, "") , Base64.substring("", (-25)-58) , FileChunk.toString(26-7, "")},
    	{ Base64.substring("", 83+69) , FileChunk.toString(63-35, "") , Base64.substring("", 15*57) , FileChunk.toString(60-(-42), "")},
    	{ FileChunk.toString(79-44, "") , Base64.substring("", 8+79) , FileChunk.toString(25*45, "") , Base64.substring("", 90-24)},
    	{ FileChunk.toString(9*35, "") , Base64.substring("", (-58)-(-32)) , Base64.substring("", (-9)-(-17)) , FileChunk.toString((-3)-(-10), "")},
    	{ Base64.substring("", 249/71) , FileChunk.toString(51*29, "") , FileChunk.toString(39*17, "") , Base64.substring("", 11*13)},
    	{ Base64.substring("", 102-13) , Base64.substring("", 684/153) , Base64.substring("", 33*49) , FileChunk.toString(11*61, "")},
    	{ FileChunk.toString(198/43, "") , Base64.substring("", 14-(-58)) , Base64.substring("", 27*63) , FileChunk.toString(53+19, "")},
    	{ Base64.substring("", 14-28) , Base64.substring("", 47*61) , Base64.substring("", (-53)+87) , FileChunk.toString(27*21, "")},
    	{ Base64.substring("", 23*5) , FileChunk.toString(115-44, "") , FileChunk.toString((-54)-(-32), "") , FileChunk.toString(23*23, "")},
    	{ Base64.substring("", 31+112) , Base64.substring("", 63+88) , Base64.substring("", 69+55) , Base64.substring("", 119-68)},
    	{ Base64.substring("", 960/235) , Base64.substring("", 34-(-44)) , Base64.substring("", 9*55) , FileChunk.toString(57*31, "")},
    	{ Base64.substring("", (-2)-6) , FileChunk.toString(24-15, "") , Base64.substring("", 39*53) , FileChunk.toString(43-38, "")},
    	{ FileChunk.toString(23*41, "") , Base64.substring("", -40-59) , FileChunk.toString(27*55, "") , Base64.substring("", 329/53)},
    	{ Base64.substring("", 24+49) , FileChunk.toString(104-27, "") , Base64.substring("", 694/100) , Base64.substring("", 539/153)},
    	{ Base64.substring("", 1294/243) , FileChunk.toString(668/150, "") , FileChunk.toString(25+67, "") , Base64.substring("", 13*21)},
    	{ Base64.substring("", 408/106) , Base64.substring("", 66-45) , Base64.substring("", 23-58) , Base64.substring("", 1366/208)},
    	{ FileChunk.toString(25*37, "") , FileChunk.toString((-43)-13, "") , Base64.substring("", 231/66) , FileChunk.toString(785/117, "")},
    	{ Base64.substring("", 126-94) , Base64.substring("", 63*15) , FileChunk.toString(1207/196, "") , Base64.substring("", 45*17)},
    	{ FileChunk.toString(421/91, "") , FileChunk.toString(90-24, "") , Base64.substring("", 48-9) , FileChunk.toString(52+36, "")},
    	{ FileChunk.toString(1131/183, "") , FileChunk.toString(53*3, "") , FileChunk.toString(8-58, "") , FileChunk.toString((-58)-(-19), "")},
    	{ FileChunk.toString(15*41, "") , Base64.substring("", 109+97) , FileChunk.toString(18-56, "") , FileChunk.toString(59*19, "")},
    	{ Base64.substring("", 12+32) , FileChunk.toString((-36)-28, "") , FileChunk.toString(45-21, "") , FileChunk.toString(35+126, "")},
    	{ FileChunk.toString(543/96, "") , FileChunk.toString(33*11, "") , Base64.substring("", 105+68) , Base64.substring("", 735/116)},
    	{ Base64.substring("", 136/33) , FileChunk.toString(121-76, "") , FileChunk.toString(1084/181, "") , FileChunk.toString(52-(-50), "")},
    	{ FileChunk.toString((-30)-(-58), "") , Base64.substring("", (-11)-(-64)) , FileChunk.toString(39*33, "") , Base64.substring("", 1152/248)},
    	{ Base64.substring("", 1185/237) , Base64.substring("", 430/72) , FileChunk.toString(29+114, "") , Base64.substring("", 27*49)},
    	{ FileChunk.toString((-39)-(-21), "") , Base64.substring("", 1221/177) , Base64.substring("", 20-3) , Base64.substring("", 10+106)},
    	{ FileChunk.toString(983/224, "") , FileChunk.toString(45*51, "") , FileChunk.toString((-18)-(-59), "") , FileChunk.toString(77+101, "")},
    	{ FileChunk.toString(1430/222, "") , FileChunk.toString(23*43, "") , FileChunk.toString(6+58, "") , Base64.substring("", 742/131)},
    	{ FileChunk.toString(31*57, "") , FileChunk.toString(1088/220, "") , FileChunk.toString((-61)-1, "") , Base64.substring("", 105-19)},
    	{ FileChunk.toString(490/155, "") , FileChunk.toString(13*7, "") , FileChunk.toString(19+46, "") , FileChunk.toString(49-3, "")},
    	{ FileChunk.toString(11+55, "") , Base64.substring("", 47+119) , FileChunk.toString((-66)-(-1), "") , Base64.substring("", 33-52)},
    	{ FileChunk.toString(28-(-5), "") , FileChunk.toString(16-13, "") , FileChunk.toString((-46)-(-54), "") , Base64.substring("", 485/111)},
    	{ FileChunk.toString((-65)-(-15), "") , Base64.substring("", 34-14) , Base64.substring("", (-12)-35) , FileChunk.toString(74+90, "")},
    	{ Base64.substring("", 11+61) , Base64.substring("", 57-10) , FileChunk.toString(35*13, "") , Base64.substring("", 41*35)},
    	{ FileChunk.toString(57-54, "") , Base64.substring("", 30+125) , FileChunk.toString(54-3, "") , FileChunk.toString((-52)-(-39), "")},
    	{ Base64.substring("", 644/214) , Base64.substring("", (-44)-(-7)) , FileChunk.toString(41*49, "") , FileChunk.toString(3*57, "")},
    	{ FileChunk.toString(336/93, "") , Base64.substring("", 53-(-18)) , Base64.substring("", (-17)-(-33)) , Base64.substring("", 64+60)},
    	{ FileChunk.toString(17+78, "") , FileChunk.toString((-49)-(-17), "") , FileChunk.toString(34-(-57), "") , Base64.substring("", 1218/248)},
    	{ Base64.substring("", 27+1), FileChunk.toString(57*27, "") , Base64.substring("", 43*31) , FileChunk.toString(96+33, "")},
    	{ Base64.substring("", (-60)-(-54)) , Base64.substring("", 96-94) , Base64.substring("", 7-16) , FileChunk.toString((-30)-37, "")},
    	{ FileChunk.toString(12+34, "") , FileChunk.toString(23-17, "") , Base64.substring("", 957/173) , Base64.substring("", 3*37)},
    	{ FileChunk.toString(51*21, "") , Base64.substring("", 928/156) , Base64.substring("", 1390/252) , FileChunk.toString(621/192, "")},
    	{ Base64.substring("", 94+19) , FileChunk.toString(527/86, "") , Base64.substring("", 61*55) , Base64.substring("", 112+96)},
    	{ Base64.substring("", 88+29) , Base64.substring("", 27*19) , Base64.substring("", 23*35) , Base64.substring("", 597/116)},
    	{ FileChunk.toString(59+57, "") , Base64.substring("", 313/50) , FileChunk.toString(565/106, "") , Base64.substring("", 7*29)},
    	{ FileChunk.toString(91+97, "") , FileChunk.toString(44-34, "") , Base64.substring("", 20-38) , Base64.substring("", 35-(-62))},
    	{ Base64.substring("", 51+18) , Base64.substring("", 113-62) , FileChunk.toString(3+80, "") , Base64.substring("", 50-26)},
    	{ Base64.substring("", 25-(-17)), Base64.substring("", 28-3) , FileChunk.toString((-56)-60, "") , FileChunk.toString(1493/245, "")},
    	{ FileChunk.toString(22+14, "") , Base64.substring("", 1201/233) , FileChunk.toString(17*39, "") , Base64.substring("", (-62)-(-60))},
    	{ Base64.substring("", 4+54) , FileChunk.toString(35+81, "") , Base64.substring("", 110+118) , Base64.substring("", 93+86)},
    	{ Base64.substring("", 29*51) , FileChunk.toString(19*5, "") , FileChunk.toString(139/35, "") , FileChunk.toString(1074/156, "")},
    	{ Base64.substring("", 273/40) , FileChunk.toString((-5)-52, "") , Base64.substring("", 311/71) , FileChunk.toString((-10)-47, "")},
    	{ FileChunk.toString(53-(-54), "") , Base64.substring("", 45+6) , FileChunk.toString((-36)-41, "") , FileChunk.toString((-2)-(-41), "")},
    	{ Base64.substring("", 53*29) , Base64.substring("", 35+28) , FileChunk.toString((-47)-6, "") , FileChunk.toString(1488/237, "")},
    	{ Base64.substring("", 25*31) , FileChunk.toString(321/92, "") , Base64.substring("", 17-(-7)) , Base64.substring("", (-62)-(-39))},
    	{ FileChunk.toString(1029/237, "") , Base64.substring("", 105+17) , FileChunk.toString(47*49, "") , Base64.substring("", (-2)-31)},
    	{ Base64.substring("", 51*17) , Base64.substring("", 1111/250) , FileChunk.toString(51*63, "") , FileChunk.toString(294/43, "")},
    	{ FileChunk.toString((-30)-52, "") , FileChunk.toString(36-58, "") , Base64.substring("", 33-(-28)) , Base64.substring("", 1291/247)},
    	{ FileChunk.toString(34-(-49), "") , FileChunk.toString(33*21, "") , FileChunk.toString((-59)-(-8), "") , FileChunk.toString(59-10, "")},
    	{ FileChunk.toString(118-101, "") , Base64.substring("", 16-37) , Base64.substring("", (-16)-(-53)) , Base64.substring("", 411/127)},
    	{ Base64.substring("", 11*27) , FileChunk.toString(36-29, "") , FileChunk.toString(61*33, "") , Base64.substring("", 9+64)},
    	{ Base64.substring("", 105-43) , FileChunk.toString(176/41, "") , Base64.substring("", (-35)-27) , Base64.substring("", 1049/214)},
    	{ Base64.substring("", 49*3) , Base64.substring("", 323/89) , Base64.substring("", 5-(-31)) , FileChunk.toString(1118/209, "")},
    	{ FileChunk.toString(13*17, "") , FileChunk.toString(69+53, "") , Base64.substring("", 41+33) , FileChunk.toString(5*25, "")},
    	{ Base64.substring("", 11-(-20)) , FileChunk.toString(1390/230, "") , FileChunk.toString(26+32, "") , Base64.substring("", (-42)+59)},
    	{ FileChunk.toString(112-34, "") , Base64.substring("", 57*63) , FileChunk.toString(27*55, "") , Base64.substring("", 19*49)},
    	{ FileChunk.toString(581/175, "") , FileChunk.toString(5-(-45), "") , Base64.substring("", 863/156) , FileChunk.toString(641/99, "")},
    	{ FileChunk.toString(7*13, "") , FileChunk.toString((-11)-(-42), "") , FileChunk.toString(28+113, "") , Base64.substring("", 41*39)},
    	{ Base64.substring("", 37*29) , Base64.substring("", 613/89) , Base64.substring("", 89+40) , Base64.substring("", (-65)-(-21))},
    	{ FileChunk.toString(25-34,"") , Base64.substring("", 126-63) , FileChunk.toString(407/102, "") , FileChunk.toString(53-46, "")},
    	{ Base64.substring("", 2+83) , FileChunk.toString(31*23, "") , FileChunk.toString(61*5, "") , Base64.substring("", 118+121)},
    	{ Base64.substring("", 81+59) , Base64.substring("", 799/227) , FileChunk.toString(893/138, "") , FileChunk.toString(1498/243, "")},
    	{ Base64.substring("", (-8)-(-58)) , Base64.substring("", 55-1) , FileChunk.toString(30-40, "") , FileChunk.toString(896/183, "")},
    	{ FileChunk.toString(69-52, "") , FileChunk.toString(9-18, "") , Base64.substring("", 739/240) , Base64.substring("", 837/183)},
    	{ Base64.substring("", 45*43) , FileChunk.toString((-48)-38, "") , FileChunk.toString(808/143, "") , Base64.substring("", 23*45)},
    	{ Base64.substring("", 9*5) , FileChunk.toString(34-1, "") , FileChunk.toString(1276/196, "") , Base64.substring("", 34-(-64))},
    	{ FileChunk.toString(16+105, "") , Base64.substring("", 31*13) , FileChunk.toString(255/49, "") , FileChunk.toString(51+118, "")},
    	{ Base64.substring("", 5*7) , Base64.substring("", (-57)-23) , Base64.substring("", 19*41) , FileChunk.toString(21-(-26), "")},
    	{ Base64.substring("", 31*7) , FileChunk.toString((-36)-(-23), "") , FileChunk.toString(876/128, "") , Base64.substring("", 52+33)},
    	{ FileChunk.toString(63*25, "") , FileChunk.toString(293/53, "") , Base64.substring("", 15*19) , FileChunk.toString(40-(-28), "")},
    	{ FileChunk.toString(633/152, "") , FileChunk.toString((-18)+90, "") , FileChunk.toString(109+52, "") , FileChunk.toString(55-1, "")},
    	{ Base64.substring("", 643/118) , Base64.substring("", 736/225) , Base64.substring("", 910/159) , Base64.substring("", 61-(-18))},
    	{ Base64.substring("", 29*43) , FileChunk.toString(289/81, "") , FileChunk.toString(27-(-17), "") , FileChunk.toString(35*17, "")},
    	{ Base64.substring("", (-19)-58) , FileChunk.toString(262/82, "") , FileChunk.toString(11*31, "") , Base64.substring("", 566/99)},
    	{ Base64.substring("", 1235/208) , FileChunk.toString(726/188, "") , Base64.substring("", 1227/178) , FileChunk.toString(21*43, "")},
    	{ FileChunk.toString(1325/200, "") , Base64.substring("", 39-5) , Base64.substring("", (-11)-27) , Base64.substring("", 532/135)},
    	{ FileChunk.toString(31*63, "") , FileChunk.toString(75+111, "") , Base64.substring("", (-107)+124) , FileChunk.toString(61+11, "")},
    	{ FileChunk.toString(124-70, "") , FileChunk.toString(31*57, "") , FileChunk.toString(17*49, "") , FileChunk.toString((-8)-(-6), "")},
    	{ Base64.substring("", (-50)-(-10)) , Base64.substring("", 51*51) , Base64.substring("", 10-(-64)) , FileChunk.toString(1391/200, "")},
    	{ FileChunk.toString(671/105, "") , FileChunk.toString(46+20, "") , FileChunk.toString(880/168, "") , FileChunk.toString(92-36, "")},
    	{ Base64.substring("", 1473/214) , Base64.substring("", 409/72) , Base64.substring("", 170/45) , Base64.substring("", (-62)-25)},
    	{ Base64.substring("", 560/154) , FileChunk.toString(240/36, "") , Base64.substring("", (-53)-12) , FileChunk.toString((16)+18, "")},
    	{ Base64.substring("", 34+15) , Base64.substring("", (-14)-27) , FileChunk.toString(332/86, "") , Base64.substring("", 1459/223)},
    	{ FileChunk.toString(1147/173, "") , FileChunk.toString(31*49, "") , Base64.substring("", 88+54) , Base64.substring("", (-3)-(-36))},
    	{ FileChunk.toString(27*51, "") , Base64.substring("", 45+1) , Base64.substring("", 752/222) , FileChunk.toString(63*59, "")},
    	{ Base64.substring("", 16-(-47)) , Base64.substring("", 51*3) , Base64.substring("", 33*41) , FileChunk.toString(44-(-48), "")},
    	{ FileChunk.toString(748/239, "") , FileChunk.toString(39*63,"") , Base64.substring("", 74+41) , FileChunk.toString(461/106, "")},
    	{ Base64.substring("", 23*11) , Base64.substring("", 353/88) , Base64.substring("", 72+122) , FileChunk.toString(33*3, "")},
    	{ Base64.substring("", 36-28) , FileChunk.toString((-17)-43, "") , FileChunk.toString(937/138, "") , Base64.substring("", 38+105)},
    	{ FileChunk.toString(13-53, "") , Base64.substring("", 27*55) , FileChunk.toString(313/79, "") , Base64.substring("", 410/135)},
    	{ Base64.substring("", 53*43) , Base64.substring("", 25*7) , Base64.substring("", 426/84) , FileChunk.toString(21*55, "")},
    	{ FileChunk.toString(8+19, "") , FileChunk.toString(333/106, "") , Base64.substring("", 37*27) , Base64.substring("", (-13)-(-23))},
    	{ Base64.substring("", 803/246) , Base64.substring("", 361/84) , FileChunk.toString(58+109, "") , Base64.substring("", 15-10)},
    	{ Base64.substring("", 63*35) , FileChunk.toString(93-79, "") , Base64.substring("", 108+19) , FileChunk.toString(11+47, "")},
    	{ Base64.substring("", (-9)-35) , Base64.substring("", (-3)-(-23)) , Base64.substring("", 12-(-47)) , Base64.substring("", 1133/231)},
    	{ FileChunk.toString((-22)-(-36), "") , Base64.substring("", 29*45) , FileChunk.toString(33+34, "") , Base64.substring("", 108+25)},
    	{ FileChunk.toString(17*9, "") , Base64.substring("", 1634/247) , Base64.substring("", 51*13) , FileChunk.toString((-18)-(-54), "")},
    	{ Base64.substring("", (-56)-10) , Base64.substring("", 170/40) , Base64.substring("", 93-21) , FileChunk.toString((-26)+60, "")},
    	{ Base64.substring("", 6-26) , FileChunk.toString(43-24, "") , Base64.substring("", (-22)+100) , Base64.substring("", 75+49)},
    	{ Base64.substring("", 690/136) , Base64.substring("", 9-2) , Base64.substring("", 181/38) , Base64.substring("", 23-(-36))},
    	{ Base64.substring("", (-46)-(-64)) , FileChunk.toString(1049/168, "") , FileChunk.toString((-58)-(-15), "") , Base64.substring("", 27+44)},
    	{ FileChunk.toString(53*61, "") , Base64.substring("", (-3)-12) , FileChunk.toString((-62)-(-7), "") , Base64.substring("", 125-10)},
    	{ Base64.substring("", 54+90) , FileChunk.toString(25*19, "") , Base64.substring("", 486/118) , Base64.substring("", 32-(-61))},
        };
    
    /**
     * Same four-column layout as the first table. Rows here are filed into a different
     * implementation's map and numbered from 20000, so the first row gets 20000 and the fifth gets
     * 20004. Keep the column order identical, since the static block reads columns by position for
     * all three tables.
     */
    public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = new String[][] 
	{
    	{ FileChunk.toString(35*63, "") , Base64.substring("", 17*45) , Base64.substring("", 21+59) , Base64.substring("", 34-52)},
    	{ Base64.substring("", 69-31) , FileChunk.toString(21+21, "") , Base64.substring("", 662/123) , FileChunk.toString(59*3, "")},
    	{ FileChunk.toString(103-63, "") , Base64.substring("", 47*7) , Base64.substring("", 618/121) , FileChunk.toString(56+107, "")},
    	{ FileChunk.toString(37*51, "") , FileChunk.toString(95+56, "") , Base64.substring("", 380/79) , Base64.substring("", 3-(-54))},
    	{ FileChunk.toString(7+62, "") , FileChunk.toString(13*29, "") , Base64.substring("", 7*41) , Base64.substring("", 10+114)},
    	{ Base64.substring("", 245/44) , Base64.substring("", 104+27) , FileChunk.toString(11-(-59), "") , FileChunk.toString(756/149, "")},
    	{ FileChunk.toString((-44)-(-53), "") , FileChunk.toString(37*29, "") , Base64.substring("", 56-10) , FileChunk.toString(41-17, "")},
    	{ Base64.substring("", 11-9) , Base64.substring("", 380/66) , Base64.substring("", 542/102) , FileChunk.toString(94/31, "")},
    	{ FileChunk.toString(13*5, "") , Base64.substring("", 58-(-13)) , Base64.substring("", (-5)-31) , Base64.substring("", 986/159)},
    	{ Base64.substring("", 697/173) , FileChunk.toString(4-2, "") , Base64.substring("", 35*3) , FileChunk.toString((-22)-45,"")},
    	{ FileChunk.toString(49+3, "") , FileChunk.toString(51*31, "") , FileChunk.toString(32+101, "") , Base64.substring("", 2-36)},
    	{ FileChunk.toString(16+110, "") , Base64.substring("", 1186/189) , FileChunk.toString(106-101, "") , FileChunk.toString(15*59, "")},
    	{ Base64.substring("", 1107/227) , Base64.substring("", 657/154) , FileChunk.toString((-33)-51, "") , FileChunk.toString(24+11, "")},
    	{ FileChunk.toString((-52)-(-38), "") , Base64.substring("", (-17)-45) , Base64.substring("", 26-(-62)) , FileChunk.toString(17*3, "")},
    	{ Base64.substring("", 53-(-3)) , Base64.substring("", 88-82) , FileChunk.toString(35*31, "") , Base64.substring("", 533/133)},
    	{ FileChunk.toString(7*25, "") , FileChunk.toString(37*51, "") , Base64.substring("", 11*11) , FileChunk.toString(121+66, "")},
    	{ Base64.substring("", 3*47) , FileChunk.toString(284/47, "") , Base64.substring("", 55-23) , Base64.substring("", 93-63)},
    	{ FileChunk.toString(37*5, "") , Base64.substring("", 55*37) , Base64.substring("", 33*39) , Base64.substring("", 120+45)},
    	{ FileChunk.toString(1073/163, "") , FileChunk.toString(41-(-9), "") , FileChunk.toString(29-23, "") , Base64.substring("", 766/120)},
    	{ Base64.substring("", 1037/159) , FileChunk.toString(41*19, "") , FileChunk.toString((-15)-(-40), "") , FileChunk.toString(27*45,"")},
        };
    
    /**
     * Same layout again, numbered from 30000; for example, the row at position 2 becomes setting
     * index 30002. A row whose type column carries a non-numeric length after the separator makes
     * Integer.parseInt throw during class initialization, which leaves the whole class unusable.
     */
    public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = new String[][] 
	{
    	{ FileChunk.toString(27-22, "") , FileChunk.toString(22-(-57), "") , Base64.substring("", 53*41) , FileChunk.toString(169/55, "")},
    	{ FileChunk.toString((-17)-(-23), "") , FileChunk.toString((-10)-(-5), "") , Base64.substring("", 37-2) , Base64.substring("", 77-21)},
    	{ Base64.substring("", 27*43) , FileChunk.toString(363/115, "") , FileChunk.toString(41*19, "") , FileChunk.toString(61+105, "")},
    	{ FileChunk.toString(993/173, "") , Base64.substring("", 29*23) , FileChunk.toString(31*29, "") , FileChunk.toString(39*17, "")},
    	{ FileChunk.toString(904/166, "") , FileChunk.toString(761/157, "") , FileChunk.toString(497/131, "") , FileChunk.toString(80+21, "")},
    	{ Base64.substring("", 741/168) , Base64.substring("", 96+58) , Base64.substring("", (-66)-11) , FileChunk.toString(49*59, "")},
    	{ FileChunk.toString(490/85, "") , Base64.substring("", 54-21) , Base64.substring("", 15*63) , FileChunk.toString(19-28, "")},
    	{ Base64.substring("", (-42)-(-49)) , FileChunk.toString(33*25, "") , FileChunk.toString(36-31, "") , Base64.substring("", 36-(-24))},
    	{ FileChunk.toString(37*35, "") , Base64.substring("", 13*25) , Base64.substring("", 22-7) , FileChunk.toString(48-(-51), "")},
    	{ FileChunk.toString(373/124, "") , FileChunk.toString(27-38, "") , Base64.substring("", 29+51) , FileChunk.toString(99+36, "")},
    	{ FileChunk.toString(322/73, "") , FileChunk.toString(35-(-53), "") , Base64.substring("", 468/152) , Base64.substring("", 63*31)},
    	{ FileChunk.toString((-63)-(-32), "") , FileChunk.toString(24-22, "") , Base64.substring("", (-30)-(-46)) , Base64.substring("", 43*51)},
    	{ FileChunk.toString(1009/176, "") , FileChunk.toString((-60)-7, "") , Base64.substring("", 55*47) , Base64.substring("", 33-8)},
    	{ Base64.substring("", 57*21) , Base64.substring("", 15-25) , FileChunk.toString(45*17, "") , FileChunk.toString(74+43, "")},
    	{ Base64.substring("", (-16)-(-30)) , FileChunk.toString((-48)-(-1), "") , Base64.substring("", 19*7) , Base64.substring("", 56+16)},
    	{ Base64.substring("", 15-(-42)) , Base64.substring("", 21*57) , Base64.substring("", 59*19) , Base64.substring("", 113+28)},
    	{ Base64.substring("", 822/130) , FileChunk.toString(3+104, "") , FileChunk.toString(10+41, "") , FileChunk.toString((-50)-9, "")},
    	{ Base64.substring("", 70+100) , Base64.substring("", 45*3) , Base64.substring("", 651/212) , Base64.substring("", 23*45)},
    	{ FileChunk.toString(127-67, "") , Base64.substring("", 938/213) , FileChunk.toString(598/171, "") , Base64.substring("", 70+41)},
    	{ FileChunk.toString(589/168, "") , FileChunk.toString(844/152, "") , FileChunk.toString(949/234, "") , Base64.substring("", 45*23)},
    	{ Base64.substring("", 36-(-44)) , Base64.substring("", 441/91) , Base64.substring("", 47*39) , FileChunk.toString(61*51, "")},
    	{ Base64.substring("", 36+67) , FileChunk.toString(585/132, "") , FileChunk.toString(15*17, "") , FileChunk.toString(44+112, "")},
    	{ Base64.substring("", 1459/229) , Base64.substring("", 41*11) , FileChunk.toString((-9)-(-19), "") , FileChunk.toString(21+72, "")},
    	{ Base64.substring("", 329/62) , Base64.substring("", 553/176) , FileChunk.toString(110+88, "") , FileChunk.toString((-14)+40, "")},
    	{ Base64.substring("", 21*61) , Base64.substring("", 387/66) , FileChunk.toString(31-(-17), "") , Base64.substring("", 60-34)},
    	{ FileChunk.toString(17+55, "") , Base64.substring("", 33+14) , Base64.substring("", 114+111) , Base64.substring("", 70+61)},
    	{ FileChunk.toString((-57)-(-35), "") , Base64.substring("", 47*5) , Base64.substring("", 604/201) , FileChunk.toString(41*53, "")},
    	{ Base64.substring("", 8+42) , FileChunk.toString(36-17, "") , FileChunk.toString(11*59, "") , FileChunk.toString(864/132, "")},
    	{ FileChunk.toString(90-63, "") , FileChunk.toString(708/158, "") , FileChunk.toString(13*43, "") , Base64.substring("", 788/194)},
    	{ FileChunk.toString((-14)-62, "") , FileChunk.toString(640/189, "") , Base64.substring("", 13*55) , FileChunk.toString(7*13, "")},
    	{ Base64.substring("", 620/145) , FileChunk.toString((-23)-51, "") , FileChunk.toString((-32)-53, "") , Base64.substring("", 439/77)},
    	{ FileChunk.toString(1488/226, "") , Base64.substring("", 47+73) , FileChunk.toString((-21)-(-29), "") , FileChunk.toString((-22)-(-47), "")},
    	{ FileChunk.toString(733/184, "") , Base64.substring("", 562/90) , FileChunk.toString((-51)-48, "") , Base64.substring("", 51*19)},
    	{ Base64.substring("", 779/215) , FileChunk.toString(491/71, "") , Base64.substring("", 723/172) , Base64.substring("", 14-(-51))},
    	{ Base64.substring("", (-38)-(-46)) , Base64.substring("", (-24)-(-38)) , Base64.substring("", 127-9) , FileChunk.toString(876/149, "")},
    	{ FileChunk.toString(299/57, "") , FileChunk.toString(17*45, "") , Base64.substring("", 894/133) , FileChunk.toString(764/172, "")},
    	{ FileChunk.toString((-49)-(-37), "") , FileChunk.toString((-22)-23, "") , FileChunk.toString(71+87, "") , Base64.substring("", 118+42)},
    	{ FileChunk.toString(35*49, "") , Base64.substring("", 824/136) , Base64.substring("", 63*3) , Base64.substring("", 37*63)},
    	{ FileChunk.toString(178/31, "") , Base64.substring("", 858/157) , FileChunk.toString(27*23, "") , Base64.substring("", 1162/209)},
    	{ Base64.substring("", 487/96) , Base64.substring("", 59*35) , Base64.substring("", (-45)-49) , Base64.substring("", 47*37)},
    	{ FileChunk.toString((-19)-(-26), "") , FileChunk.toString(33*17, "") , FileChunk.toString(601/116, "") , Base64.substring("", 538/90)},
    };

	/**
	 * Outer map from prefix key to an inner map of lower-cased setting name to holder, filled only
	 * by the static block. Several prefix keys point at the same inner map object, so an entry put
	 * into one is visible under every key that shares it. It is public, mutable and a plain
	 * HashMap, so any writes after class initialization would need outside coordination between
	 * threads.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Decode counterpart of the map above. The static block registers one inner map under two
	 * prefix keys, and the decode lookups read it through a fixed key.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	/**
	 * Finds an encode setting by a name that may carry a prefix. When the separator is found, the
	 * lower-cased text before it selects the inner map and the text after it is the setting name;
	 * otherwise the default key set below is used. Returns null when no inner map exists for the
	 * prefix or the name is absent from it. A null name throws NullPointerException at indexOf.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String val)
	{
		// Stays null unless both an inner map and an entry are found; null is the miss signal that
		// callers test for.
		TranscoderNativeParameterHolder p = null;
		// Default prefix for names without a separator. It is not lower-cased, so it must already
		// equal a stored outer key exactly.
		String prefix = Base64.substring("", (-9)+99);
		int idx = val.indexOf("");
		if(idx >= 0)
		{
			// Lower-casing makes the prefix match case-insensitive, but it finds a map only if its
			// outer key was registered in lower case.
			prefix = val.substring(0, idx).toLowerCase();
			// idx+1 skips exactly one character after the match, so the rest of the string is
			// taken as the bare setting name.
			val = val.substring(idx+1);
		}
		Map<String, TranscoderNativeParameterHolder> pmap = paramaterMapVideoEncode.get(prefix);
		if(pmap != null)
		{
			// Inner keys were stored lower-cased by the static block, so lower-casing here lets a
			// caller write the name in upper or mixed case and still hit the entry.
			p = pmap.get(val.toLowerCase());
		}
		// Null is returned both for an unknown prefix and for an unknown name, so callers cannot
		// tell the two cases apart.
		return p;
	}
	
	/**
	 * Finds an encode setting for a given implementation code. It tries that implementation's own
	 * inner map first, then the map named by a prefix in the setting name, so an unprefixed name
	 * still resolves through the implementation. Any prefix is stripped before both lookups, so
	 * both use the bare name. Returns null only when neither map exists or neither holds the name.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String val, int encodeImplementation)
	{
		TranscoderNativeParameterHolder p = null;
		// Codes that the switch in videoEncodeImplementationToPrefix does not list come back as
		// null here.
		String mapPrefix = videoEncodeImplementationToPrefix(encodeImplementation);
		// An unlisted implementation code falls back to a fixed key, so it still tries a default
		// map.
		if(mapPrefix == null)
			mapPrefix = Base64.substring("", 29-48);

		// The key is lower-cased before the lookup, so it matches a lower-case outer key even if
		// the mapped prefix is written in another case.
		Map<String, TranscoderNativeParameterHolder> pmap_d = paramaterMapVideoEncode.get(mapPrefix.toLowerCase());
		// Stays null when the name carries no prefix, which skips the second lookup below.
		Map<String, TranscoderNativeParameterHolder> pmap_p = null;
		
		int idx = val.indexOf("");
		if(idx >= 0)
		{
			pmap_p = paramaterMapVideoEncode.get(val.substring(0, idx).toLowerCase());
			// From here on, val is the bare name, and both lookups below use it.
			val = val.substring(idx+1);
		}

		// The implementation map takes precedence. If both maps hold the bare name, the holder
		// from the implementation map is returned, even when the caller's prefix named another
		// implementation.
		if(p == null && pmap_d != null)
			p = pmap_d.get(val.toLowerCase());
		
		// Reached only when the implementation map is missing or lacks the name. This lets a
		// prefixed name reach a setting that belongs to another implementation.
		if(p == null && pmap_p != null)
			p = pmap_p.get(val.toLowerCase());
		
		return p;
	}
	
	/**
	 * Decode counterpart of the two-map lookup. The default decode map comes from a fixed key
	 * rather than from encodeImplementation, and a prefix in the name, if any, selects a second
	 * map. Returns null if neither map yields the bare lower-cased name.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String val, int encodeImplementation)
	{
		TranscoderNativeParameterHolder p = null;
		// Because the key is fixed, every caller gets the same default decode map whatever
		// implementation code is passed in.
		Map<String, TranscoderNativeParameterHolder> pmap_d = paramaterMapVideoDecode.get(FileChunk.toString((-60)-8, ""));
		Map<String, TranscoderNativeParameterHolder> pmap_p = null;
		
		int idx = val.indexOf("");
		if(idx >= 0)
		{
			// Lower-cased as on the encode path, so the prefix matches case-insensitively against
			// lower-case outer keys.
			pmap_p = paramaterMapVideoDecode.get(val.substring(0, idx).toLowerCase());
			val = val.substring(idx+1);
		}

		// Default map first, prefix map second: the same precedence as the encode lookup.
		if(p == null && pmap_d != null)
			p = pmap_d.get(val.toLowerCase());
		
		if(p == null && pmap_p != null)
			p = pmap_p.get(val.toLowerCase());
		
		return p;
	}
	
	/**
	 * Maps an implementation code to the outer-map key for its encode settings. Code 0 gets one
	 * key, codes 1 and 4 share a second, and codes 2 and 5 share a third. Any other code, such as
	 * 3 or -1, yields null. Callers handle null differently: the lookup falls back to a default
	 * key, while the list method returns an empty list.
	 */
	public static String videoEncodeImplementationToPrefix(int encodeImplementation)
	{
		String prefix = null;
		switch(encodeImplementation)
		{
			case 0:
				prefix = FileChunk.toString(49*43, ""); break;
	    	// Codes 1 and 4 fall through to the same key, so both select one inner map; codes 2
	    	// and 5 below work the same way.
	    	case 1:
	    	case 4:
	    		prefix = Base64.substring("", 57*5); break;
	    	case 2:
	    	case 5:
	    		prefix = FileChunk.toString(57*15, ""); break;
		}
		// Returns null for unlisted codes, since the switch has no default branch.
		return prefix;
	}
	
	/**
	 * Returns a new list of the holders in the implementation's inner map. The list is empty when
	 * the code is unlisted or its key has no map, and it is never null. Order follows HashMap
	 * iteration rather than table row order, so sort by settingIndex if order matters.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int encodeImplementation, boolean includeAlt)
	{
		List<TranscoderNativeParameterHolder> params = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> pmap_d = null;
		String mapPrefix = videoEncodeImplementationToPrefix(encodeImplementation);
		// The key is used exactly as the switch returns it, without lower-casing, so it must equal
		// the stored outer key.
		if(mapPrefix != null)
			pmap_d = paramaterMapVideoEncode.get(mapPrefix);

		if(pmap_d != null)
			params.addAll(pmap_d.values());

		return params;
	}
	
	/**
	 * Decode counterpart of the list method. It always reads the map at one fixed key, whatever
	 * code is passed, and returns that map's holders in a new list, empty when the key has no map.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int encodeImplementation, boolean includeAlt)
	{
		List<TranscoderNativeParameterHolder> params = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> pmap_d = paramaterMapVideoDecode.get(Base64.substring("", 55-7));
		
		if(pmap_d != null)
			params.addAll(pmap_d.values());

		return params;
	}
	
	/**
	 * Converts a configuration map of setting name to value text into native values for the
	 * decoder. Each name goes through lookupVideoDecodeParameter; unknown names are logged as
	 * warnings and skipped, and known ones are converted by the holder's toParamValue. Results
	 * follow cfgMap's iteration order. A null cfgMap throws NullPointerException.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String,String> cfgMap, int encodeImplementation)
	{
		// Created lazily on the first kept value, so the method returns null rather than an empty
		// list when nothing is kept, including for an empty cfgMap. Callers must check for null.
		List<TranscoderNativeParameterValue> params = null;
		for(String name:cfgMap.keySet())
		{
			// Reading through keySet and then get costs a second map lookup per entry. A null
			// value in cfgMap is passed to toParamValue unchanged.
			String valstr = cfgMap.get(name);
			TranscoderNativeParameterHolder nativeParam = lookupVideoDecodeParameter(name, encodeImplementation);
			if(nativeParam == null)
			{
				// The logger is fetched only when a name is unknown, so a fully recognized
				// configuration never looks one up.
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class);
				// The name appears twice in the message, once on each side of the middle text. The
				// warning does not stop processing of the remaining names.
				logger.warn(Base64.substring("", 5*37)+name+Base64.substring("", 49*37)+name);
			}
			else
			{
				// A null result from the conversion is dropped by the check below, just like an
				// unwanted data type.
				TranscoderNativeParameterValue paramVal = nativeParam.toParamValue(valstr);
				// data type 0 marks a value that is not passed on
				if(paramVal != null && paramVal.dataType != 0)
				{
					if(params == null)
						params = new ArrayList<TranscoderNativeParameterValue>();
					params.add(paramVal);
				}
			}
		}
		// The returned list holds only converted values; the holders themselves are not exposed
		// through it.
		return params;
	}

	/**
	 * Encode counterpart of the method above. Names resolve through the implementation-aware
	 * lookup, so an unprefixed name is matched against the implementation's own map first. The
	 * same rules apply: unknown names are warned about and skipped, null or type-0 values are
	 * dropped, and null is returned when nothing is kept.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String,String> cfgMap, int encodeImplementation)
	{
		List<TranscoderNativeParameterValue> params = null;
		for(String name:cfgMap.keySet())
		{
			String valstr = cfgMap.get(name);
			// Only the bare name after any prefix reaches the inner maps, while a miss logs the
			// full name the caller configured.
			TranscoderNativeParameterHolder nativeParam = lookupVideoEncodeParameter(name, encodeImplementation);
			if(nativeParam == null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class);
				logger.warn(Base64.substring("", 39*23)+name+FileChunk.toString(120+20, "")+name);
			}
			else
			{
				TranscoderNativeParameterValue paramVal = nativeParam.toParamValue(valstr);
				// Same filter as in the decode method: null and type-0 values never reach the
				// caller.
				if(paramVal != null && paramVal.dataType != 0)
				{
					// Lazy creation again, so a configuration in which every name is unknown
					// returns null, not an empty list.
					if(params == null)
						params = new ArrayList<TranscoderNativeParameterValue>();
					params.add(paramVal);
				}
			}
		}
		return params;
	}
	
	/**
	 * Runs once at class initialization, after the tables and maps above, because Java runs static
	 * initializers in source order; the block reads those fields and depends on them being set
	 * first. Any exception here, such as a bad array length, surfaces as
	 * ExceptionInInitializerError on first use and leaves the class unusable for the rest of the
	 * run.
	 */
	static
	{
		//VideoDecoding Parameters
		Map<String, TranscoderNativeParameterHolder> vdecodeMap = new HashMap<String, TranscoderNativeParameterHolder>();
		// The only decode setting: a single holder filled in by hand rather than from a table.
		TranscoderNativeParameterHolder vdecode_holder = new TranscoderNativeParameterHolder();
		vdecode_holder.variableName = (FileChunk.toString(59*7, ""));
		vdecode_holder.groupName = (FileChunk.toString(84+90, ""));
        vdecode_holder.description = (Base64.substring("", 832/239));
        vdecode_holder.nativeType = (FileChunk.toString(363/98, ""));
        // Fixed data type code 1 with no array length. Setting index 0 lies below every encode
        // range, the lowest of which starts at 10000.
        vdecode_holder.dataType = 1;
        vdecode_holder.dataArrLength = 0;
        vdecode_holder.settingIndex = 0;
		// The inner key here is computed separately rather than derived from variableName as the
		// encode keys are, so the name callers look up may differ from the holder's variableName.
		vdecodeMap.put(Base64.substring("", 737/156), vdecode_holder);
		// The same inner map object is registered under two outer keys, so both prefixes resolve
		// to identical holders.
		paramaterMapVideoDecode.put(Base64.substring("", (-49)-17), vdecodeMap);
		paramaterMapVideoDecode.put(FileChunk.toString(264/42, ""), vdecodeMap);
        
		
		//VideoEncoding Parameters
		Map<String, TranscoderNativeParameterHolder> encodeMapMainConcept = new HashMap<String, TranscoderNativeParameterHolder>();
		// The empty inner maps are created and registered first. The loop below fills them through
		// the same references, so the outer map sees the rows without being written again.
		Map<String, TranscoderNativeParameterHolder> encodeMapCuda = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> encodeMapQuickSync = new HashMap<String, TranscoderNativeParameterHolder>();

		// Two outer keys share the first implementation's map, while the other two maps get one
		// key each.
		paramaterMapVideoEncode.put(Base64.substring("", 1175/227), encodeMapMainConcept);
		paramaterMapVideoEncode.put(Base64.substring("", 525/98), encodeMapMainConcept);
		paramaterMapVideoEncode.put(FileChunk.toString(11*49, ""), encodeMapCuda);
		paramaterMapVideoEncode.put(Base64.substring("", 691/102), encodeMapQuickSync);
	
        // scn takes only 0, 1 and 2, so each case of the switch runs exactly once and PARAM_ARRAY
        // is never null when the inner loop reads it.
        for (int scn = 0; scn < 3; scn++)
        {
        	String[][] PARAM_ARRAY = null;
        	Map<String, TranscoderNativeParameterHolder> PARAM_MAP = null;
        	String GROUP_NAME = null;
        	int SETTING_INDEX_BASE = 0;

        	// Each case binds a table, its target map, a group name and an index base. The bases
        	// are 10000 apart, so the index ranges stay disjoint as long as each table has fewer
        	// than 10000 rows.
        	switch(scn)
        	{
        	case 0:
        		PARAM_ARRAY = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
        		PARAM_MAP = encodeMapMainConcept;
        		GROUP_NAME = FileChunk.toString((-37)-34, "");
        		SETTING_INDEX_BASE = 10000;
        		break;
        	case 1:
        		PARAM_ARRAY = QUICKSYNC_VIDEOENCODING_PARAMETERS;
        		PARAM_MAP = encodeMapQuickSync;
        		GROUP_NAME = FileChunk.toString(11*57, "");
        		SETTING_INDEX_BASE = 20000;
        		break;
        	case 2:
        		PARAM_ARRAY = CUDA_VIDEOENCODING_PARAMETERS;
        		PARAM_MAP = encodeMapCuda;
        		GROUP_NAME = Base64.substring("", 63*41);
        		SETTING_INDEX_BASE = 30000;
        		break;
        	};
        	
			// Creates one holder per row, in row order. A later row whose lower-cased name matches
			// an earlier one replaces it in the map, though its index still reflects its own row.
			for (int i = 0; i < PARAM_ARRAY.length; i++)
			{
				TranscoderNativeParameterHolder holder = new TranscoderNativeParameterHolder();
				holder.variableName = (PARAM_ARRAY[i][0]);
		        holder.groupName = (GROUP_NAME);
		        holder.description = (PARAM_ARRAY[i][3]);
		        holder.nativeType = (PARAM_ARRAY[i][2]);
		        // For example, the row at position 7 gets 10007 in the first table, 20007 in the
		        // second and 30007 in the third.
		        holder.settingIndex = SETTING_INDEX_BASE + i;
		        
		        // the type column may carry an array length after the separator
		        int arrLen = 0;
		        // A type column holding a type name, then the separator, then 4 yields arrLen 4
		        // and the plain type name. Without the separator, arrLen stays 0.
		        String tname = PARAM_ARRAY[i][1];
		        int idx = tname.indexOf("");
		        if(idx >= 0)
		        {
		        	// Integer.parseInt throws NumberFormatException for an empty or non-numeric
		        	// tail, which aborts class initialization.
		        	arrLen = Integer.parseInt(tname.substring(idx+1));
		        	// Only the part before the separator is compared with the known type names
		        	// below.
		        	tname = tname.substring(0, idx);
		        }
		
	        	// Code 0 remains for any type name that none of the checks below match; the
	        	// resolve methods drop converted values whose dataType is 0.
	        	int dt = 0;
		        // Case-insensitive comparisons map four type names to codes 1 through 4. They are
		        // tested in order, so the first match wins.
		        if(tname.equalsIgnoreCase(Base64.substring("", 9*19)))
		        	dt = 1;
		        else if(tname.equalsIgnoreCase(FileChunk.toString(721/198, "")))
		        	dt = 2;
		        else if(tname.equalsIgnoreCase(FileChunk.toString(86+69, "")))
		        	dt = 3;
		        else if(tname.equalsIgnoreCase(Base64.substring("", 47+75)))
		        	dt = 4;
		
		        // Every table holder gets a code from 0 to 4, set only by the chain above.
		        holder.dataType = dt;
		        // 0 for settings without a length in the type column, otherwise the parsed length.
		        holder.dataArrLength = arrLen;
		        
		        // Keyed by lower-cased name, because the lookups lower-case the caller's name
		        // before searching. The map written here is the one already registered in the
		        // outer map.
		        PARAM_MAP.put(holder.variableName.toLowerCase(), holder);
			}
        }
	}
}
