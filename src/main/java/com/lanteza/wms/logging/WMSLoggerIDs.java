/*
 * Holds the constants used to build access-log entries: field names, event categories, event
 * names, numeric status codes and protocol labels. Each individual String and int field is
 * initialized from a literal, so it is a compile-time constant. The compiler copies such values
 * into every class that reads them, so a changed value only takes effect once those classes are
 * recompiled. The three arrays are not constants: they are filled during class initialization by
 * calls into FileChunk and Base64, so their contents are computed at runtime and cannot be read
 * from this source.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WMSLoggerIDs
{
	/*
	 * Fields and values
	 */
	// Access log fields
	public static final String FD_x_event = "x-event";
	/**
	 * Field names use prefixes in the style of the W3C extended log file format: c for client, s
	 * for server, cs for client-to-server, sc for server-to-client, and x for extension fields
	 * that are not part of the standard set.
	 */
	public static final String FD_x_category = "x-category";
	public static final String FD_date = "date";
	public static final String FD_time = "time";
	public static final String FD_tz = "";
	public static final String FD_x_ctx = "x-ctx";
	public static final String FD_x_ctx_override = "x-ctx-override";
	public static final String FD_x_vhost = "x-vhost";
	public static final String FD_x_app = "x-app";
	public static final String FD_x_appinst = "x-appinst";
	public static final String FD_c_ip = "";
	public static final String FD_c_proto = "c-proto";
	public static final String FD_s_uri = "s-uri";
	public static final String FD_c_referrer = "c-referrer";
	public static final String FD_c_user_agent = "c-user-agent";
	public static final String FD_c_client_id = "c-client-id";
	/**
	 * The two byte counters are directional, cs for bytes received from the client and sc for
	 * bytes sent to it, so each entry carries both totals rather than one combined figure.
	 */
	public static final String FD_cs_bytes = "cs-bytes";
	public static final String FD_sc_bytes = "sc-bytes";
	public static final String FD_x_sname = "x-sname";
	public static final String FD_x_file_size = "x-file-size";
	public static final String FD_x_file_length = "x-file-length";
	public static final String FD_x_spos = "x-spos";
	/**
	 * These are the per-stream counterparts of the connection-level byte counters above, kept as
	 * separate fields so both levels can appear in one entry.
	 */
	public static final String FD_cs_stream_bytes = "cs-stream-bytes";
	public static final String FD_sc_stream_bytes = "sc-stream-bytes";
	public static final String FD_s_ip = "";
	public static final String FD_x_duration = "x-duration";
	public static final String FD_x_status = "x-status";
	/**
	 * A requested URI is logged both whole, as s-uri, and split into a stem and a query, which
	 * lets log readers group requests by path while ignoring query parameters.
	 */
	public static final String FD_cs_uri_stem = "cs-uri-stem";
	public static final String FD_cs_uri_query = "cs-uri-query";
	public static final String FD_x_sname_query = "x-sname-query";
	public static final String FD_x_file_name = "x-file-name";
	public static final String FD_x_file_ext = "";
	public static final String FD_x_suri_query = "x-suri-query";
	public static final String FD_x_suri_stem = "x-suri-stem";
	public static final String FD_x_suri = "x-suri";
	public static final String FD_x_severity = "x-severity";
	public static final String FD_x_comment = "x-comment";
	public static final String FD_s_port = "s-port";
	public static final String FD_x_stream_id = "x-stream-id";

	/**
	 * The elements are computed by FileChunk.toString and Base64.substring when the class
	 * initializes, not taken from the FD_ fields above. Any exception thrown by those calls
	 * surfaces as an ExceptionInInitializerError on first use of this class, and makes even the
	 * plain constants unreachable through it at runtime.
	 */
	public static final String[] FD_ALL = { FileChunk.toString(42 - 9, ""),
			FileChunk.toString(-47 - -26, ""), FileChunk.toString(-51 - -49, ""),
			FileChunk.toString(14 + 62, "8$#*"), Base64.substring("", 21 * 57),
			FileChunk.toString(-8 - -54, ""), FileChunk.toString(9 + 55, ""),
			Base64.substring("4`/? ", -14 - 6), FileChunk.toString(19 * 47, ""),
			Base64.substring("", 31 - -50), FileChunk.toString(313 / 99, ""),
			Base64.substring("", -38 - 52), FileChunk.toString(8 + 126, ""),
			Base64.substring("", -13 - 49), Base64.substring("", 1111 / 177),
			FileChunk.toString(498 / 94, ""), Base64.substring("", 25 * 13),
			FileChunk.toString(49 * 29, ""), FileChunk.toString(-2 - 12, ""),
			FileChunk.toString(926 / 136, ""), FileChunk.toString(24 - 20, ""),
			FileChunk.toString(78 + 2, ""), Base64.substring("", 6 + 30),
			FileChunk.toString(29 * 29, ""), Base64.substring("", 109 - 57),
			FileChunk.toString(59 * 43, ""), Base64.substring("", 238 / 61),
			Base64.substring("", 96 + 66), FileChunk.toString(33 * 25, ""),
			Base64.substring("", 13 * 41), FileChunk.toString(21 + 92, ""),
			Base64.substring("", 31 * 3), Base64.substring("", 24 - 55),
			FileChunk.toString(307 / 92, ""), Base64.substring("", 63 * 23),
			Base64.substring("", 1397 / 207), FileChunk.toString(250 / 77, "") };

	// Access Categories
	public static final String CAT_server = "server";
	/**
	 * Category values name the scope an event belongs to, such as server, virtual host,
	 * application, session or stream, or a streaming protocol family, and are written into the
	 * x-category field.
	 */
	public static final String CAT_vhost = "vhost";
	public static final String CAT_application = "application";
	public static final String CAT_session = "session";
	public static final String CAT_stream = "stream";
	public static final String CAT_rtsp = "";
	public static final String CAT_cupertino = "cupertino";
	public static final String CAT_sanjose = "sanjose";
	public static final String CAT_smoothstreaming = "smoothstreaming";
	public static final String CAT_dvrchunk = "dvrchunk";
	public static final String CAT_webm = "";
	public static final String CAT_transcoder = "transcoder";

	/**
	 * This category is declared apart from the block above but belongs to the same x-category
	 * value set.
	 */
	public static final String CAT_mpegdash = "mpegdash";

	/**
	 * Built the same way as FD_ALL, at class initialization through FileChunk and Base64 calls, so
	 * its elements cannot be read from the CAT_ constants.
	 */
	public static final String[] CAT_ALL = { FileChunk.toString(223 / 72, ""),
			Base64.substring("", -102 + 113), FileChunk.toString(-11 - -16, ""),
			FileChunk.toString(73 + 31, ""), FileChunk.toString(123 + 80, ""),
			FileChunk.toString(48 + 17, "3604"), Base64.substring("", 615 / 88),
			FileChunk.toString(555 / 101, ""), FileChunk.toString(216 / 36, ""),
			Base64.substring("", -24 - -35), FileChunk.toString(338 / 63, ""),
			FileChunk.toString(85 - 30, "") };

	// Access category events
	public static final String EVT_connect_pending = "connect-pending";
	/**
	 * Event names go into the x-event field. Reading an entry means pairing the event with
	 * x-category, because the same event name, such as connect or play, is logged under several
	 * categories.
	 */
	public static final String EVT_connect = "connect";
	public static final String EVT_connect_burst = "connect-burst";
	public static final String EVT_disconnect = "disconnect";
	public static final String EVT_publish = "publish";
	public static final String EVT_unpublish = "unpublish";
	public static final String EVT_play = "play";
	public static final String EVT_pause = "pause";
	public static final String EVT_setbuffertime = "setbuffertime";
	public static final String EVT_create = "create";
	public static final String EVT_destroy = "destroy";
	public static final String EVT_setstreamtype = "setstreamtype";
	public static final String EVT_unpause = "unpause";
	public static final String EVT_seek = "seek";
	public static final String EVT_stop = "stop";
	public static final String EVT_record = "record";
	public static final String EVT_recordstop = "recordstop";
	/**
	 * Lifecycle events come in start and stop pairs for the server, each virtual host and each
	 * application.
	 */
	public static final String EVT_server_start = "server-start";
	public static final String EVT_server_stop = "server-stop";
	public static final String EVT_vhost_start = "vhost-start";
	public static final String EVT_vhost_stop = "vhost-stop";
	public static final String EVT_app_start = "app-start";
	public static final String EVT_app_stop = "app-stop";
	public static final String EVT_comment = "comment";

	// RTP EVENTS
	public static final String EVT_announce = "announce";
	/**
	 * These two events are grouped apart from the general events under the RTP heading.
	 */
	public static final String EVT_describe = "describe";

	// TRANSCODER
	public static final String EVT_decoderaudiostart = "decoder-audio-start";
	/**
	 * Transcoder events come in start and stop pairs, kept separate for decoder and encoder and
	 * for audio and video.
	 */
	public static final String EVT_decoderaudiostop = "decoder-audio-stop";
	public static final String EVT_decodervideostart = "decoder-video-start";
	public static final String EVT_decodervideostop = "decoder-video-stop";
	public static final String EVT_encoderaudiostart = "encoder-audio-start";
	public static final String EVT_encoderaudiostop = "encoder-audio-stop";
	public static final String EVT_encodervideostart = "encoder-video-start";
	public static final String EVT_encodervideostop = "encoder-video-stop";

	/**
	 * The value uses an uppercase CTRL prefix, unlike the lowercase event names around it.
	 */
	public static final String CTRL_playlist_node = "CTRL-playlist-node";

	/**
	 * Like the other arrays, its elements come from FileChunk and Base64 calls made at class
	 * initialization rather than from the EVT_ constants.
	 */
	public static final String[] EVT_ALL = { Base64.substring("", 7 * 23),
			FileChunk.toString(109 + 22, ""), Base64.substring("", 29 * 33),
			Base64.substring("", 104 - 10), FileChunk.toString(832 / 211, ""),
			Base64.substring("", 27 + 114), Base64.substring("", 2 + 39),
			Base64.substring("", -52 - -61), Base64.substring("", 98 + 21),
			Base64.substring("", 788 / 252), Base64.substring("+-5+", 18 + 102),
			FileChunk.toString(-13 - 3, ""), FileChunk.toString(30 + 8, ""),
			Base64.substring("", 724 / 138), Base64.substring("", 1229 / 245),
			FileChunk.toString(10 - 43, ""), FileChunk.toString(330 / 72, ""),
			FileChunk.toString(35 - -25, ""), Base64.substring("", 615 / 92),
			Base64.substring("", 63 * 39), FileChunk.toString(34 - 51, ""),
			Base64.substring("", 714 / 160), FileChunk.toString(40 - -60, "  53:&3"),
			FileChunk.toString(76 + 122, ""), Base64.substring("", -64 - -54),
			FileChunk.toString(53 * 5, ""), Base64.substring("", 241 / 74),
			Base64.substring("", -45 - 9), Base64.substring("", 106 + 98),
			Base64.substring("", 114 - 65), FileChunk.toString(31 + 63, ""),
			Base64.substring("", 502 / 123),
			Base64.substring("", 45 + 79),
			Base64.substring("", 667 / 138) };

	// Status Codes
	public static final int STAT_connect_pending_wating = 100;
	/**
	 * Status codes are grouped by hundreds in the same way as HTTP codes: 1xx pending, 2xx
	 * success, 3xx redirection, 4xx refusals and not-found cases, 5xx server-side errors.
	 */
	public static final int STAT_connect_successful = 200;
	/**
	 * This shares the value 302 with STAT_connect_redirect below, so a logged 302 on a connect
	 * event reads the same for either case.
	 */
	public static final int STAT_connect_application_not_available = 302;
	public static final int STAT_connect_unknown_protocol = 400;
	public static final int STAT_connect_rejected_by_application = 401;
	public static final int STAT_connect_rejected_by_module = 403;
	public static final int STAT_connect_application_not_found = 404;
	public static final int STAT_connect_resource_limit = 409;
	/**
	 * The connect codes reuse numbers found in other groups with other meanings. For example, 409
	 * means resource limit here but stream in use for publish, so a status must always be read
	 * together with its event.
	 */
	public static final int STAT_connect_license_limit = 413;

	public static final int STAT_connect_redirect = 302;
	/**
	 * The 5xx connect codes separate internal errors (500), gateway failures (502) and
	 * unavailability (503).
	 */
	public static final int STAT_connect_internal_error = 500;
	public static final int STAT_connect_bad_gateway = 502;
	public static final int STAT_connect_service_unavailable = 503;

	// Play
	public static final int STAT_play_successful = 200;
	/**
	 * Play uses 415 for unsupported media and 404 for a missing stream, which connect does not
	 * define.
	 */
	public static final int STAT_play_bad_request = 400;
	public static final int STAT_play_rejected_by_application = 401;
	public static final int STAT_play_rejected_by_module = 403;
	public static final int STAT_play_stream_not_found = 404;
	public static final int STAT_play_unsupported_media_type = 415;
	public static final int STAT_play_internal_error = 500;

	// Publish
	public static final int STAT_publish_successful = 200;
	/**
	 * Publish defines no 403 or 404, unlike connect and play.
	 */
	public static final int STAT_publish_bad_request = 400;
	public static final int STAT_publish_rejected_by_application = 401;
	public static final int STAT_publish_in_use = 409;
	public static final int STAT_publish_unsupported_media_type = 415;
	public static final int STAT_publish_internal_error = 500;

	// Stop
	public static final int STAT_stop_successful = 200;
	/**
	 * A stop caused by the client going away is logged as 408 instead of 200, which separates
	 * client drops from ordinary stops.
	 */
	public static final int STAT_stop_client_disconnect = 408;

	// General
	public static final int STAT_general_successful = 200;
	public static final int STAT_general_internal_error = 500;

	// Protocol Values
	public static final String PROTO_RTMP = "";
	public static final String PROTO_RTMPS = "";
	public static final String PROTO_RTMPT = "";
	public static final String PROTO_RTMPTS = "";
	/**
	 * Protocol labels go into the c-proto field. Several contain spaces and parentheses, so any
	 * space-delimited output has to quote them to keep columns aligned.
	 */
	public static final String PROTO_RTMPE = "rtmpe";
	public static final String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";

	public static final String PROTO_RTSP = "";

	/**
	 * Each http label has a matching https label below with the same parenthesized suffix, which
	 * lets secure and plain variants of one streaming type be matched by suffix.
	 */
	public static final String PROTO_HTTPSTREAMER = "http (streamer)";
	public static final String PROTO_HTTPCUPERTINO = "http (cupertino)";
	public static final String PROTO_HTTPSMOOTH = "http (smooth)";
	public static final String PROTO_HTTPSANJOSE = "http (sanjose)";
	public static final String PROTO_HTTPDVRCHUNK = "";
	public static final String PROTO_HTTPSSTREAMER = "https (streamer)";
	public static final String PROTO_HTTPSCUPERTINO = "https (cupertino)";
	public static final String PROTO_HTTPSSMOOTH = "https (smooth)";
	public static final String PROTO_HTTPSSANJOSE = "https (sanjose)";
	public static final String PROTO_HTTPSDVRCHUNK = "https (dvr)";

}
