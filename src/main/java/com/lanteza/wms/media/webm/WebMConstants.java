/*
 * Defines the numbers a WebM stream is built from: EBML header values and document-type versions,
 * Matroska track-type codes, indices for the four pixel-crop edges, and element IDs grouped by the
 * parent element they appear in. Every member is static, so callers read the fields directly and
 * never create an instance. ALLIDS and ALLNAMES form a parallel table. idToName maps an element ID
 * to a display name by finding the ID's position in ALLIDS and reading the same position in
 * ALLNAMES.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Holds only static values and one static lookup, so it keeps no per-call state. Its arrays are
 * built once, by the class initializer, when the class is first used.
 */
public class WebMConstants
{
    public static final String DOCTYPE_WEBM = "";
    /**
     * These are the values for the DocTypeVersion and DocTypeReadVersion elements
     * (EBML_ID_DOCTYPEVERSION and EBML_ID_DOCTYPEREADVERSION). In EBML the read version is the
     * lowest document version a reader must support to parse the file.
     */
    public static final int DOCTYPE_VERSION = 2;
    public static final int DOCTYPE_READVERSION = 2;

    /**
     * 0xffffffffffffff is 2^56 - 1, the value with all 56 data bits of an 8-byte EBML size field
     * set, which EBML reserves to mean the size is unknown.
     */
    public static final long MAXEBMLGROUPSIZE = 0xffffffffffffffL;
    /**
     * Nanoseconds per second: 2.5 s times this is 2,500,000,000 ns, which already exceeds int
     * range, so the type must stay long.
     */
    public static final long NANOSECONDS = 1000000000L;

    /**
     * The codes 1, 2, 3, 0x10, 0x11, 0x12 and 0x20 are the values Matroska's TrackType element
     * carries; 0 is not among the Matroska track types.
     */
    public static final int TRACKTYPE_UNKNOWN   = 0x0;
    public static final int TRACKTYPE_VIDEO     = 0x1;
    public static final int TRACKTYPE_AUDIO     = 0x2;
    public static final int TRACKTYPE_COMPLEX   = 0x3;
    public static final int TRACKTYPE_LOGO      = 0x10;
    public static final int TRACKTYPE_SUBTITLE  = 0x11;
    public static final int TRACKTYPE_BUTTONS   = 0x12;
    public static final int TRACKTYPE_CONTROL   = 0x20;

    public static final String CODECID_VIDEO_VP8 = "";
    public static final String CODECID_AUDIO_VORBIS = "";
  
    public static final String TRACKNAME_VIDEO = "";
    public static final String TRACKNAME_AUDIO = "";

    /**
     * Indices into a four-slot crop array. Their order (bottom, top, left, right) matches the crop
     * IDs MATROSKA_ID_VIDEOPIXELCROPB to ...CROPR, and PIXELCROP_TOTAL is the array length, so a
     * loop from 0 to PIXELCROP_TOTAL - 1 visits each edge once.
     */
    public static final int PIXELCROP_BOTTOM    = 0;
    public static final int PIXELCROP_TOP       = 1;
    public static final int PIXELCROP_LEFT      = 2;
    public static final int PIXELCROP_RIGHT     = 3;
    public static final int PIXELCROP_TOTAL     = 4;
    
    public static final long LENGTH_DESCRIPTOR[] = {};
    public static final long VALUE_MASK[] = {};

    // <EBML>
    public static final long EBML_VERSION                       = 0x01;
    /**
     * An EBML ID keeps its length marker in its value: the first set bit of the top byte gives the
     * byte length, so 0x1a45dfa3 is four bytes and 0x4286 is two. The trailing l on every literal
     * here is Java's long suffix, not a hex digit, so 0x4286l equals 0x4286.
     */
    public static final long EBML_ID_HEADER                     = 0x1a45dfa3l;
    public static final long EBML_ID_EBMLVERSION                = 0x4286l;
    public static final long EBML_ID_EBMLREADVERSION            = 0x42f7l; 
    public static final long EBML_ID_EBMLMAXIDLENGTH            = 0x42f2l;  
    public static final long EBML_ID_EBMLMAXSIZELENGTH          = 0x42f3l;  
    public static final long EBML_ID_DOCTYPE                    = 0x4282l;
    public static final long EBML_ID_DOCTYPEVERSION             = 0x4287l;
    public static final long EBML_ID_DOCTYPEREADVERSION         = 0x4285l;
    /**
     * Void and CRC-32 are EBML global elements that may appear inside any master element; Void
     * fills reserved space that can later be overwritten in place without shifting later bytes.
     */
    public static final long EBML_ID_VOID                       = 0xecl;
    public static final long EBML_ID_CRC32                      = 0xbfl;

	// <MATROSKA>
    public static final long MATROSKA_ID_SEGMENT                = 0x18538067l;
    /**
     * Every Segment child in this group has a four-byte ID beginning with 0x1, by the same length
     * rule as the EBML header ID.
     */
    public static final long MATROSKA_ID_INFO                   = 0x1549a966l;
    public static final long MATROSKA_ID_TRACKS                 = 0x1654ae6bl;
    public static final long MATROSKA_ID_CUES                   = 0x1c53bb6bl;
    public static final long MATROSKA_ID_TAGS                   = 0x1254c367l;
    public static final long MATROSKA_ID_SEEKHEAD               = 0x114d9b74l;
    public static final long MATROSKA_ID_ATTACHMENTS            = 0x1941a469l;
    public static final long MATROSKA_ID_CLUSTER                = 0x1f43b675l;
    public static final long MATROSKA_ID_CHAPTERS               = 0x1043a770l;
    // <MATROSKA_INFO>
    public static final long MATROSKA_ID_TIMECODESCALE          = 0x2ad7b1l;
    /**
     * Duration is a float counted in TimecodeScale units, so with Matroska's default scale of
     * 1,000,000 ns a value of 5000.0 means five seconds. TimecodeScale (0x2ad7b1) is a three-byte
     * ID because its top byte begins with 0x2.
     */
    public static final long MATROSKA_ID_DURATION				= 0x4489l;
    public static final long MATROSKA_ID_TITLE                  = 0x7ba9l;
    public static final long MATROSKA_ID_WRITINGAPP             = 0x5741l;
    public static final long MATROSKA_ID_MUXINGAPP              = 0x4d80l;
    public static final long MATROSKA_ID_DATEUTC                = 0x4461l;
    public static final long MATROSKA_ID_SEGMENTUID				= 0x73a4l;
    // <MATROSKA_TRACKS>
    public static final long MATROSKA_ID_TRACKENTRY             = 0xael;
    /**
     * TrackNumber is the number each block header uses to name its track. TrackUID identifies the
     * track for tag targets and has a different ID from MATROSKA_ID_TAGTARGETS_TRACKUID (0x73c5
     * versus 0x63c5), so the two must not be swapped.
     */
    public static final long MATROSKA_ID_TRACKNUMBER            = 0xd7l;
    public static final long MATROSKA_ID_TRACKUID               = 0x73c5l;
    /**
     * The TrackType element holds one of the TRACKTYPE_ codes declared above.
     */
    public static final long MATROSKA_ID_TRACKTYPE              = 0x83l;
    /**
     * Audio and Video are master elements nested in a track entry; their children are the IDs in
     * the audio and video groups further down.
     */
    public static final long MATROSKA_ID_TRACKAUDIO             = 0xe1l;
    public static final long MATROSKA_ID_TRACKVIDEO             = 0xe0l;
    public static final long MATROSKA_ID_CODECID                = 0x86l;
    /**
     * CodecPrivate carries opaque codec setup bytes whose layout depends on the codec named by
     * CodecID.
     */
    public static final long MATROSKA_ID_CODECPRIVATE           = 0x63a2l;
    public static final long MATROSKA_ID_CODECNAME              = 0x258688l;
    public static final long MATROSKA_ID_CODECINFOURL           = 0x3b4040l;
    public static final long MATROSKA_ID_CODECDOWNLOADURL       = 0x26b240l;
    public static final long MATROSKA_ID_CODECDECODEALL         = 0xaal;
    public static final long MATROSKA_ID_TRACKNAME				= 0x536el;
    public static final long MATROSKA_ID_TRACKLANGUAGE          = 0x22b59cl;
    public static final long MATROSKA_ID_TRACKFLAGENABLED       = 0xb9l;
    public static final long MATROSKA_ID_TRACKFLAGDEFAULT       = 0x88l;
    public static final long MATROSKA_ID_TRACKFLAGFORCED        = 0x55aal;  
    public static final long MATROSKA_ID_TRACKFLAGLACING        = 0x9cl;
    public static final long MATROSKA_ID_TRACKMINCACHE          = 0x6de7l;
    public static final long MATROSKA_ID_TRACKMAXCACHE          = 0x6df8l;
    /**
     * DefaultDuration is nanoseconds per frame, so 30 frames per second gives 1,000,000,000 / 30,
     * about 33,333,333.
     */
    public static final long MATROSKA_ID_TRACKDEFAULTDURATION   = 0x23e383l;
    public static final long MATROSKA_ID_TRACKCONTENTENCODINGS  = 0x6d80l;
    public static final long MATROSKA_ID_TRACKCONTENTENCODING   = 0x6240l;
    public static final long MATROSKA_ID_TRACKTIMECODESCALE     = 0x23314fl;
    public static final long MATROSKA_ID_TRACKMAXBLKADDID       = 0x55eel;
	// <MATROSKA_VIDEO>
    public static final long MATROSKA_ID_VIDEOFRAMERATE         = 0x2383e3l;
    /**
     * Display size may differ from pixel size to give non-square pixels. For example, 720x576
     * stored pixels shown at 1024x576.
     */
    public static final long MATROSKA_ID_VIDEODISPLAYWIDTH		= 0x54b0l;
    public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT     = 0x54bal;
    public static final long MATROSKA_ID_VIDEOPIXELWIDTH        = 0xb0l;
    public static final long MATROSKA_ID_VIDEOPIXELHEIGHT       = 0xbal;
    public static final long MATROSKA_ID_VIDEOPIXELCROPB        = 0x54aal;
    public static final long MATROSKA_ID_VIDEOPIXELCROPT        = 0x54bbl;
    public static final long MATROSKA_ID_VIDEOPIXELCROPL        = 0x54ccl;
    public static final long MATROSKA_ID_VIDEOPIXELCROPR        = 0x54ddl;
    public static final long MATROSKA_ID_VIDEODISPLAYUNIT       = 0x54b2l;
    public static final long MATROSKA_ID_VIDEOFLAGINTERLACED    = 0x9al;
    public static final long MATROSKA_ID_VIDEOSTEREOMODE		= 0x53b9l;
    public static final long MATROSKA_ID_VIDEOASPECTRATIO		= 0x54b3l;
    public static final long MATROSKA_ID_VIDEOCOLORSPACE		= 0x2eb524l;
	// <MATROSKA_AUDIO>
    public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ      = 0xb5l;
    /**
     * When OutputSamplingFrequency is absent it takes the value of SamplingFrequency, which is a
     * float in Hz such as 48000.0.
     */
    public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ   = 0x78b5l;  
    public static final long MATROSKA_ID_AUDIOBITDEPTH          = 0x6264l;
    public static final long MATROSKA_ID_AUDIOCHANNELS          = 0x9fl;
    // <MATROSKA_ENCODING>
    public static final long MATROSKA_ID_ENCODINGORDER                  = 0x5031l;
    /**
     * These sit inside a ContentEncoding entry. Order sets the sequence when several encodings are
     * stacked, scope says which parts of the track they apply to, and type separates compression
     * from encryption.
     */
    public static final long MATROSKA_ID_ENCODINGSCOPE                  = 0x5032l;
    public static final long MATROSKA_ID_ENCODINGTYPE                   = 0x5033l;
    public static final long MATROSKA_ID_ENCODINGCOMPRESSION            = 0x5034l;
    public static final long MATROSKA_ID_ENCODINGCOMPALGO               = 0x4254l;
    public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS           = 0x4255l;
	// <MATROSKA_CUES>
    public static final long MATROSKA_ID_POINTENTRY                     = 0xbbl;
    /**
     * CueTime is in TimecodeScale units. Each CuePoint pairs one time with one or more
     * CueTrackPositions, and CueClusterPosition counts from the start of the Segment's data, not
     * from the start of the file.
     */
    public static final long MATROSKA_ID_CUETIME                        = 0xb3l;
    public static final long MATROSKA_ID_CUETRACKPOSITION               = 0xb7l;
    public static final long MATROSKA_ID_CUETRACK                       = 0xf7l;
    public static final long MATROSKA_ID_CUECLUSTERPOSITION             = 0xf1l;
    public static final long MATROSKA_ID_CUEBLOCKNUMBER                 = 0x5378l;
	// <MATROSKA_TAGS>
    public static final long MATROSKA_ID_TAG                            = 0x7373l;
    /**
     * Each Tag holds one Targets element, which says what the tag describes, and one or more
     * SimpleTag name and string pairs.
     */
    public static final long MATROSKA_ID_SIMPLETAG                      = 0x67c8l;
    public static final long MATROSKA_ID_TAGNAME                        = 0x45a3l;
    public static final long MATROSKA_ID_TAGSTRING                      = 0x4487l;
    public static final long MATROSKA_ID_TAGLANG                        = 0x447al;
    public static final long MATROSKA_ID_TAGDEFAULT                     = 0x44b4l;
    public static final long MATROSKA_ID_TAGTARGETS                     = 0x63c0l;
    public static final long MATROSKA_ID_TAGTARGETS_TYPE                = 0x63cal;
    public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE           = 0x68cal;
    public static final long MATROSKA_ID_TAGTARGETS_TRACKUID            = 0x63c5l;
    public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID          = 0x63c4l;
    public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID           = 0x63c6l;
	// <MATROSKA_SEEKHEAD>
    public static final long MATROSKA_ID_SEEKENTRY                      = 0x4dbbl;
    /**
     * SeekID holds the raw ID bytes of the element being pointed to, for example the Cues ID.
     * SeekPosition is that element's offset from the start of the Segment's data, the same base
     * CueClusterPosition uses.
     */
    public static final long MATROSKA_ID_SEEKID                         = 0x53abl;
    public static final long MATROSKA_ID_SEEKPOSITION                   = 0x53acl;
	// <MATROSKA_CLUSTER>
    public static final long MATROSKA_ID_CLUSTERTIMECODE                = 0xe7l;
    /**
     * ClusterTimecode is the time base for its cluster, and each block inside stores a signed
     * 16-bit offset from it. A cluster at 10000 with a block offset of -5 puts that block at 9995.
     */
    public static final long MATROSKA_ID_CLUSTERPOSITION                = 0xa7l;
    public static final long MATROSKA_ID_CLUSTERPREVSIZE                = 0xabl;
    public static final long MATROSKA_ID_BLOCKGROUP                     = 0xa0l;
    /**
     * SimpleBlock carries its frame directly, with a keyframe flag in its header. Block sits
     * inside a BlockGroup next to BlockDuration and BlockReference, and a BlockGroup with no
     * BlockReference marks a keyframe.
     */
    public static final long MATROSKA_ID_SIMPLEBLOCK                    = 0xa3l;
    public static final long MATROSKA_ID_BLOCK                          = 0xa1l;
    public static final long MATROSKA_ID_BLOCKDURATION                  = 0x9bl;
    public static final long MATROSKA_ID_BLOCKREFERENCE                 = 0xfbl;
	// <MATROSKA_ATTACHMENTS>
    public static final long MATROSKA_ID_ATTACHEDFILE                   = 0x61a7l;
    /**
     * The children of one AttachedFile are its description, name, MIME type, payload bytes and
     * unique ID.
     */
    public static final long MATROSKA_ID_FILEDESC                       = 0x467el;
    public static final long MATROSKA_ID_FILENAME                       = 0x466el;
    public static final long MATROSKA_ID_FILEMIMETYPE                   = 0x4660l;
    public static final long MATROSKA_ID_FILEDATA                       = 0x465cl;
    public static final long MATROSKA_ID_FILEUID                        = 0x46ael;
	// <MATROSKA_CHAPTERS>
    public static final long MATROSKA_ID_EDITIONENTRY                   = 0x45b9l;
    /**
     * An EditionEntry holds ChapterAtoms. ChapterTimeStart and ChapterTimeEnd are plain
     * nanoseconds, not scaled by TimecodeScale.
     */
    public static final long MATROSKA_ID_CHAPTERATOM                    = 0xb6l;
    public static final long MATROSKA_ID_CHAPTERTIMESTART               = 0x91l;
    public static final long MATROSKA_ID_CHAPTERTIMEEND                 = 0x92l;
    public static final long MATROSKA_ID_CHAPTERDISPLAY                 = 0x80l;
    public static final long MATROSKA_ID_CHAPSTRING                     = 0x85l;
    public static final long MATROSKA_ID_CHAPLANG                       = 0x437cl;
    public static final long MATROSKA_ID_EDITIONUID                     = 0x45bcl;
    public static final long MATROSKA_ID_EDITIONFLAGHIDDEN              = 0x45bdl;
    public static final long MATROSKA_ID_EDITIONFLAGDEFAULT             = 0x45dbl;
    public static final long MATROSKA_ID_EDITIONFLAGORDERED             = 0x45ddl;
    public static final long MATROSKA_ID_CHAPTERUID                     = 0x73c4l;
    public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN              = 0x98l;
    public static final long MATROSKA_ID_CHAPTERFLAGENABLED             = 0x4598l;
    public static final long MATROSKA_ID_CHAPTERPHYSEQUIV               = 0x63c3l;

    
    /**
     * idToName finds an ID by its position in this array and uses that position as the index into
     * ALLNAMES, so both arrays must keep the same order. Being final fixes only the array
     * reference; its elements can still be changed, and that would change the lookup.
     */
    public static final long ALLIDS[] = {};
    
    // display names, index-aligned with ALLIDS
    public static final String ALLNAMES[] = {
        Base64.substring("", 49 * 43),
        Base64.substring("", 29 * 63),
        Base64.substring("", 11 - 54),
        Base64.substring("", 320 / 95),
        Base64.substring("", 350 / 63),
        Base64.substring("", 5 * 37),
        Base64.substring("", 976 / 238),
        FileChunk.toString(-44 - 28, ""),
        Base64.substring("", 11 - 6),
        Base64.substring("", 19 * 29),
        FileChunk.toString(23 + 39, ""),
        FileChunk.toString(25 + 47, ""),
        FileChunk.toString(99 - 37, ""),
        Base64.substring("", 47 + 54),
        FileChunk.toString(7 * 37, ""),
        Base64.substring("", -55 + 67),
        Base64.substring("", 23 - 46),
        Base64.substring("", 25 + 81),
        Base64.substring("", 752 / 211),
        Base64.substring("", -35 - 29),
        FileChunk.toString(61 * 9, ""),
        FileChunk.toString(-18 + 95, ""),
        FileChunk.toString(45 * 45, ""),
        Base64.substring("", 117 - 114),
        FileChunk.toString(23 * 37, ""),
        Base64.substring("", -46 - 29),
        Base64.substring("", 33 * 63),
        Base64.substring("", 77 - 56),
        FileChunk.toString(47 * 21, ""),
        FileChunk.toString(893 / 228, ""),
        FileChunk.toString(-40 - -41, ""),
        FileChunk.toString(39 - 4, ""),
        FileChunk.toString(90 + 81, ""),
        Base64.substring("", 44 - -55),
        Base64.substring("", 81 + 111),
        Base64.substring("", 20 - -32),
        Base64.substring("", 113 - 6),
        FileChunk.toString(62 - 54, ""),
        Base64.substring("", 53 + 104),
        FileChunk.toString(-16 - -5, ""),
        FileChunk.toString(384 / 82, ""),
        FileChunk.toString(-63 - 36, ""),
        Base64.substring("", 4 - -43),
        FileChunk.toString(5 * 37, ""),
        FileChunk.toString(547 / 84, ""),
        FileChunk.toString(56 + 6, ""),
        FileChunk.toString(53 * 59, ""),
        Base64.substring("", 39 * 13),
        FileChunk.toString(94 - 90, ""),
        Base64.substring("", 25 + 101),
        Base64.substring("", 638 / 93),
        FileChunk.toString(36 - 15, ""),
        Base64.substring("", 17 * 39),
        FileChunk.toString(31 * 3, ""),
        Base64.substring("", 6 + 4),
        FileChunk.toString(947 / 136, ""),
        FileChunk.toString(435 / 106, ""),
        FileChunk.toString(47 * 17, ""),
        Base64.substring("", -38 - 11),
        FileChunk.toString(8 - 3, ""),
        Base64.substring("", 33 * 21),
        Base64.substring("", 9 * 61),
        FileChunk.toString(49 * 51, ""),
        Base64.substring("", 33 * 19),
        FileChunk.toString(82 + 86, ""),
        Base64.substring("", 72 - 17),
        FileChunk.toString(89 + 70, ""),
        Base64.substring("", 278 / 48),
        FileChunk.toString(-39 - -24, ""),
        FileChunk.toString(115 + 44, ""),
        FileChunk.toString(12 + 12, ""),
        FileChunk.toString(1409 / 209, ""),
        FileChunk.toString(53 - -43, ""),
        Base64.substring("", 9 + 16),
        FileChunk.toString(74 + 23, ""),
        FileChunk.toString(5 * 17, ""),
        FileChunk.toString(840 / 253, ""),
        Base64.substring("", 9 * 25),
        FileChunk.toString(25 + 101, ""),
        FileChunk.toString(710 / 201, ""),
        FileChunk.toString(783 / 184, ""),
        FileChunk.toString(26 - -28, ""),
        FileChunk.toString(-59 - -42, ""),
        Base64.substring("", 53 * 5),
        Base64.substring("", 1223 / 228),
        FileChunk.toString(45 * 29, ""),
        FileChunk.toString(-9 - -25, ""),
        FileChunk.toString(92 + 50, ""),
        Base64.substring("", 100 + 21),
        FileChunk.toString(849 / 123, ""),
        Base64.substring("", 85 - 2),
        Base64.substring("", 56 - -44),
        Base64.substring("", 13 * 49),
        FileChunk.toString(29 * 13, ""),
        FileChunk.toString(-17 - -45, ""),
        FileChunk.toString(1192 / 230, ""),
        Base64.substring("", 49 * 9),
        Base64.substring("", 1163 / 187),
        Base64.substring("", -11 - 22),
        Base64.substring("", 19 - -28),
        FileChunk.toString(-24 - -15, ""),
        Base64.substring("", 3 * 23),
        FileChunk.toString(59 * 5, ""),
        FileChunk.toString(710 / 203, ""),
        FileChunk.toString(107 + 38, ""),
        Base64.substring("", 907 / 212),
        Base64.substring("", 32 + 115),
        FileChunk.toString(108 + 74, ""),
        Base64.substring("", 52 + 6),
        Base64.substring("", 19 * 23),
        Base64.substring("", 35 * 59),
        FileChunk.toString(16 + 38, ""),
        Base64.substring("", 429 / 76),
        FileChunk.toString(836 / 237, ""),
        FileChunk.toString(41 - 16, ""),
        Base64.substring("", 645 / 185),
        FileChunk.toString(39 + 66, ""),
        Base64.substring("", -30 - 1),
        Base64.substring("", 757 / 146),
        FileChunk.toString(21 * 15, ""),
        Base64.substring("", 10 + 125),
        Base64.substring("", -43 - 7),
        FileChunk.toString(11 * 21, ""),
        FileChunk.toString(51 * 53, ""),
        FileChunk.toString(7 * 47, "")
    };
    
    /**
     * Scans ALLIDS for the first entry equal to id, then returns the ALLNAMES entry at that same
     * position. It falls back to the value set at the start when no name exists at that position.
     */
    public static String idToName(long id)
    {
        // Fallback result, kept when the index reached by the scan has no entry in ALLNAMES.
        String ret = FileChunk.toString(63 * 45, "");
        
        // idx counts the entries passed over before a match, so it stays equal to i throughout the
        // loop.
        int idx = 0;
        // Linear search. With duplicate IDs the break stops at the first one, so that position's
        // name wins.
        for(int i=0; i<ALLIDS.length; i++)
        {
            // Both sides are primitive longs, so == compares values, not references.
            if (ALLIDS[i] == id)
                break;
            // Reached only for entries that do not match. A miss therefore ends the loop with idx
            // equal to ALLIDS.length.
            idx++;
        }
        
        // Bounds guard on the name array. For example, a match at position 3 returns ALLNAMES[3]
        // only if ALLNAMES has at least four entries. After a miss, a name is returned only if
        // ALLNAMES has an entry at index ALLIDS.length; otherwise the fallback stays.
        if (idx < ALLNAMES.length)
            ret = ALLNAMES[idx];
        
        return ret;
    }

}
