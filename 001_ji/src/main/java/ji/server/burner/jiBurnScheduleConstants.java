package ji.server.burner;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import ji.parser.xml.XmlPath;

/**
 * Static keys, codes and XML paths shared across the burner package; the class holds no instance
 * state.
 */
public class jiBurnScheduleConstants{
	
    /**
     * The pattern gives an eight-digit year-month-day, an underscore, the 24-hour time with
     * colons, an underscore, then the zone name, with no spaces. Parsing expects exactly that
     * shape.
     */
    public static final DateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HH:mm:ss_z") {
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }

        public synchronized Date parse(String source, ParsePosition pos) {
            return super.parse(source, pos);
        }
    };

	/**
	 * Charset name; Java requires every platform to support UTF-8, so lookups by this name always
	 * resolve.
	 */
	public static final String UTF8				    = "UTF-8";
	
	/**
	 * Content engine document store value.
	 */
	public static final String CE					= "FNCE";
	
	/**
	 * Value for an online burn.
	 */
	public static final String ONLINE				= "online";
	
	/**
	 * Value for an offline burn.
	 */
	public static final String OFFLINE				= "offline";
	
	/**
	 * Value for the delete on completion option.
	 */
	public static final String DELETE_ON_COMPLETION	= "deleteOnCompletion";
	
	public static final String HTTP					= "http";
	
	public static final String FILE 				= "file";
	
	public static final String JDBC					= "jdbc";

	public static final String NONE					= "none";

	
	public static final String ONLINE_REDACTION_MANAGER		= "galranix_redaction_online_manager";
	
	public static final String BATCH_REDACTION_MANAGER		= "galranix_redaction_batch_manager";
	

	public static final String BATCH_BURN_ERRORS			= "batchburnServletErrors";
	
	public static final String BATCHBURN_FEATURES 			= "batchburnFeatures";
	
	/**
	 * These suffixes begin with a dot so they append straight onto a feature key. For example,
	 * BATCH_BURN_ERRORS + ERROR gives "batchburnServletErrors.error".
	 */
	public static final String VALIDATION_OK 				= ".validationOk";
	
	public static final String SUCCESS 						= ".success";
	
	public static final String WARNING						= ".warning";
	
	public static final String ERROR						= ".error";
	
	public static final String VALIDATION					= ".validation"; 

	/**
	 * Three distinct lookup outcomes, 0 to 2. NOT_FOUND being zero means an int field that was
	 * never set reads as not found.
	 */
	public static final int NOT_FOUND 						= 0;

	public static final int INVALID   						= 1;

	public static final int VALID     						= 2;

	/**
	 * Action suffixes. A screen key plus one of these spells a use-case key: SCHEDULE + GET is
	 * "schedule.get", the value of SCHEDULE_GET.
	 */
	public static final String GET							= ".get";

	public static final String DELETE						= ".delete";

	public static final String NEW							= ".new";

	public static final String SAVE							= ".save";

	public static final String REDISPLAY					= ".redisplay";

	public static final String FEATURES 					= "features"; 
	
	public static final String START_STOP 					= "startstop";

	public static final String DYNA_SCHEDULE_EDIT 			= "dynascheduleedit";

	public static final String SCHEDULE_EDIT 				= "scheduleedit";

	public static final String BURN_CONFIG_EDIT 			= "burnconfigedit";

	public static final String FIXED_MENU 					= "fixedmenu";
	
	public static final String BREADCRUMB_MENU 				= "breadcrumbmenu";

	public static final String BURN_PROCESS                	= "burnprocess";

	public static final String BURN_LOG                		= "burnlog";

	public static final String SCHEDULE                		= "schedule";

	public static final String DYNA_SCHEDULE           		= "dynaschedule";

	public static final String SCHEDULE_REPORT         		= "schedulereport";

	public static final String BURN_CONFIG             		= "burnconfig";

	public static final String BURN_POLICY             		= "burnpolicy";

	public static final String SCHEDULE_REVIEW         		= "schedulereview";

	public static final String LIST_BURN_CONFIG        		= "listburnconfig";
	
	public static final String QUEUE_SCHEDULES        		= "queueschedules";

	public static final String LIST_DYNA_SCHED         		= "listdynaschedule";
	
	/**
	 * The dotted keys below are written out as literals rather than concatenated, so renaming a
	 * screen key or suffix above does not update them. Several use actions with no suffix
	 * constant, such as ".static", ".list.save", ".status", ".start" and ".set".
	 */
	public static final String SCHEDULE_STATIC             		= "schedule.static";
	
	public static final String SCHEDULE_DYNAMIC             	= "schedule.dynamic";
	
	public static final String LIST_DYNA_SCHED_GET    		= "listdynaschedule.get";

	public static final String SCHEDULE_SAVE		= "schedule.save";
	
	public static final String SCHEDULE_LIST_SAVE		= "schedule.list.save";
	
	public static final String SCHEDULE_GET			= "schedule.get";
	
	public static final String SCHEDULE_DELETE		= "schedule.delete";

	public static final String SCHEDULE_REVIEW_SAVE	= "schedulereview.save";
	
	public static final String DYNA_SCHEDULE_DELETE	= "dynaschedule.delete";
	
	public static final String DYNA_SCHEDULE_SAVE	= "dynaschedule.save";
	
	public static final String SCHEDULE_REPORT_GET	= "schedulereport.get";

	public static final String SCHEDULE_REPORT_REDISPLAY	= "schedulereport.redisplay";
	
	public static final String SCHEDULE_REPORT_NEW	= "schedulereport.new";
	
	public static final String QUEUE_SCHEDULES_SET	= "queueschedules.set";
	
	public static final String BURN_POLICY_DELETE	= "burnpolicy.delete";
	
	public static final String BURN_CONFIG_NEW		= "burnconfig.new";
	
	public static final String BURN_CONFIG_SAVE		= "burnconfig.save";
	
	public static final String BURN_CONFIG_GET		= "burnconfig.get";
	
	public static final String BURN_CONFIG_DELETE	= "burnconfig.delete";
	
	public static final String LIST_BURN_CONFIG_GET	= "listburnconfig.get";
	
	public static final String BURN_STATUS			= "burnprocess.status";
	
	public static final String BURN_LOG_GET			= "burnlog.get";
	
	public static final String BURN_START			= "burnprocess.start";
	
	public static final String BURN_STOP			= "burnprocess.stop";
	
	public static final String ANNOTATION			= "annotation";

	public static final String DOCUMENT				= "document";
	
	public static final String ANNOTATION_GET		= "annotation.get";
	
	public static final String DOCUMENT_GET			= "document.get";
	
	public static final String ANNOTATION_SAVE		= "annotation.save";
	
	public static final String DOCUMENT_SAVE		= "document.save";
	
	
	public static final String CONFIG					= "config";
	
	public static final String CONFIG_GET				= "config.get";
	
	public static final String CONFIG_SAVE				= "config.save";
	
	/** recognised use case keys. */
	public static final String[] USE_CASES = {
			SCHEDULE_STATIC
			,SCHEDULE_DYNAMIC
			,SCHEDULE_SAVE
			,SCHEDULE_LIST_SAVE
			,SCHEDULE_GET
			,SCHEDULE_DELETE
			,LIST_DYNA_SCHED_GET
			,DYNA_SCHEDULE_DELETE
			,SCHEDULE_REPORT_GET
			,SCHEDULE_REPORT_NEW
			,BURN_CONFIG_NEW
			,BURN_CONFIG_SAVE
			,BURN_CONFIG_GET
			,LIST_BURN_CONFIG_GET
			,BURN_CONFIG_DELETE
			,BURN_STATUS
			,BURN_LOG_GET
			,BURN_START
			,BURN_STOP
			,ANNOTATION_GET
			,ANNOTATION_SAVE
			,DOCUMENT_GET
			,DOCUMENT_SAVE
			,SCHEDULE_REVIEW_SAVE
		};
	
	/**
	 * Delete modes 0 to 3. Each has a matching *_STR holding the same number as decimal text, so
	 * Integer.toString(DELETE_ACCESS) equals DELETE_ACCESS_STR. Change both forms together.
	 */
	public static final int DELETE_NONE					= 0;
	
	public static final int DELETE_LOGICAL				= 1;
	
	public static final int DELETE_COMPLETE				= 2;

    public static final int DELETE_ACCESS			= 3;
	
	public static final String DELETE_NONE_STR					= "0";
	
	public static final String DELETE_LOGICAL_STR				= "1";
	
	public static final String DELETE_COMPLETE_STR				= "2";
	
	public static final String DELETE_ACCESS_STR                = "3";
	
	/**
	 * Process states. UNDEFINED is -1, outside the 0 to 5 range of real states. STOPPED being 0
	 * means an int that was never set reads as stopped.
	 */
	public static final int UNDEFINED			= -1;
	
	public static final int STOPPED				= 0;
	
	public static final int STOPPED_ERROR		= 1;
	
	public static final int STARTING			= 2;
	
	public static final int START_FAILED		= 3;
	
	public static final int RUNNING				= 4;
	
	public static final int STOPPING			= 5;
	
	/*
	 * request parameter names as used by external clients.
	 */
	
	public static final String LAST_MODIFIED_TIME	= "lastModifiedTime";
	
	public static final String DYNAMIC_BURN_ID	= "dynamicBurnId";
	
	public static final String BURN_MANAGER_STATUS	= "burnManagerStatus";
	
	public static final String BURN_ID		= "burnId";
	
	/** parameter for the various schedule screens. */
	public static final String SCHEDULE_IS_DYNAMIC = "scheduleIsDynamic";

	/** the XML parameter key for both annotations and image templates. */
	public static final String TEMPLATE_DOCUMENT_ID = "templateDocumentId";
	
	/** the XML parameter key for a document id. */
	public static final String DOCUMENT_ID = "docid";
	
	/** the XML parameter key for the request type (ANNOTATION or IMAGE). */
	public static final String TYPE = "type";
	
	/* request parameter values */
	public static final String TYPE_ANNOTATION = "ANNOTATION";
	
	public static final String TYPE_IMAGE = "IMAGE";
	
	public static final String DOC_STORE_LIST = "documentStoreList";
	
	public static final String TEMPLATE_DOC_ID_LIST = "templateDocIdList";
	
	public static final String ANNOTATION_ID 	= "annotationId";
	
	public static final String DOCUMENT_LIST 	= "documentList";
	
	public static final String ANNOT_ID_LIST	= "annotationIdList";
	
	public static final String BURN_STATUS_TYPE	= "burnStatus";
	
	/** XML parameter key for burn configuration id. */
	public static final String BURN_CONFIGURATION_ID	= "burnConfigId";
	
	/** XML parameter key for a burn policy id. */
	public static final String BURN_POLICY_ID			= "burnPolicyId";
	
	/** XML parameter key for burn configuration name. */
	public static final String BURN_CONFIGURATION_NAME	= "burnConfigName";
	
	/** 
	 * XML parameter key for  configuration update type.
	 * valid types are held in VALID_BURN_CONFIG_UPDATE_TYPES.
	 */
	public static final String BURN_CONFIG_UPDATE_TYPE	= "burnConfigUpdateType";
	
	/** XML parameter key for the number of times to attempt to redact document. */
	public static final String MAX_BURN_ATTEMPTS	= "maxBurnAttempts";
	
	/** XML parameter value key for burn configuration replacement. */
	public static final String BURN_CONFIG_REPLACE	= "burnConfigReplace";
	
	/** XML parameter value key for temporary burn configuration.*/
	public static final String BURN_CONFIG_TEMP		= "burnConfigTemp";
	
	/** XML parameter value key for saving a new burn configuration. */
	public static final String BURN_CONFIG_CREATE	= "burnConfigCreate";
	
	/**
	 * Raw set of the three accepted update types. Membership matches exact strings, so
	 * "burnconfigreplace" in lower case is not a member. The final modifier fixes only the
	 * reference, not the contents.
	 */
	public static final Set VALID_BURN_CONFIG_UPDATE_TYPES = new HashSet();
	static {
		// This block runs during class initialisation, after the field above is assigned in
		// textual order, so the set is filled before outside code can read it.
		VALID_BURN_CONFIG_UPDATE_TYPES.add(BURN_CONFIG_REPLACE);
		VALID_BURN_CONFIG_UPDATE_TYPES.add(BURN_CONFIG_TEMP);
		VALID_BURN_CONFIG_UPDATE_TYPES.add(BURN_CONFIG_CREATE);
	}
	
	/** XML parameter key for list of burn policy ids. */
	public static final String BURN_POLICY_LIST			= "burnPolicyList";
	
	/** XML parameter key for list of burn configuration objects. */
	public static final String BURN_CONFIGURATION_LIST	= "burnConfigList";
	
	/** XML parameter key for the burn configuration in a schedule. */
	public static final String BURN_CONFIGURATION		= "burnConfig";
	
	/** XML parameter key for burn configuration description. */
	public static final String BURN_CONFIG_DESCRIPTION 	= "burnConfigDescription";
	
	/** XML parameter key for an XML representation of a scheduled burn. */
	public static final String SCHEDULED_BURN       = "scheduledBurn";

	/** XML parameter key for a scheduled burn's id number. */
	public static final String SCHEDULED_BURN_ID    = "scheduledBurnId";

	/** XML parameter key for a list of scheduled burn objects. */
	public static final String SCHEDULED_BURN_LIST	= "scheduledBurnList";
	
	/** XML parameter key for an error message on burn servlet commands. */
	public static final String ERROR_MESSAGE		= "burnServletErrorMessage";
	
	/** XML parameter key for list of error messages on burn servlet commands. */
	public static final String ERROR_MESSAGES		= "jiErrorMessages";
	
	/** XML parameter keys for dates. */
	public static final String CREATED_FROM_DATE	= "createdFromDate";
	
	public static final String CREATED_TO_DATE	 	= "createdToDate";
	
	public static final String MOD_FROM_DATE 		= "modFromDate";
	
	public static final String MOD_TO_DATE	 		= "modToDate";	
	
	/** XML parameter for whether a field (attribute) is editable by the user. */
	public static final String EDITABLE				= "editable";
	
	/** XML parameter for whether a field is enabled .*/
	public static final String ENABLED				= "enabled";
	
	public static final String DELETE_ORIGINAL		= "deleteOriginal";
	
	public static final String DELETION_TYPE		= "deletionType";
	
	public static final String PDF_TO_PDF			= "pdfToPdf";
	
	public static final String DOCX_TO_PDF			= "docxToPdf";
	
	public static final String PPTX_TO_PDF			= "pptxToPdf";
	
	public static final String MULTIPAGE			= "multipage";
	
	public static final String MERGE_DOCS			= "mergeDocs";
	
	public static final String TEMPORARY			= "temporary";
	
	public static final String REVIEW_REQUIRED		= "reviewRequired";
	
	public static final String QUEUE_SCHEDULE		= "queueSched";
	
	/** XML parameter key for the character encoding used on the client. */
	public static final String ENCODING				= "encoding";
	
	/** XML parameter key for a page number. */
	public static final String PAGE_NUMBER			= "page";
	
	/** XML parameter key for controlling whether to update only, or to run a burn too. */
	public static final String UPDATE_ONLY			= "update";
	
	public static final String LOG_DATA_FROM		= "logDateTimeFrom";
	
	public static final String LOG_DATA_TO			= "logDateTimeTo";
	
	public static final String LOG_DATA_LINES		= "logDataLines";
	
	public static final String LOG_DATA				= "logData";
	
	/** Message numbers. */
	public static final int MSG_INVALID   	= 1396;
	
	public static final int MSG_REQUIRED  	= 1397;
	
	/*
	 * File extensions
	 */
	public static final String burnExt		= ".brn";
	
	/**
	 * Each extension, like burnExt, carries its leading dot and is appended straight to a base
	 * name: "sched" + configExt gives "sched.brc".
	 */
	public static final String configExt	= ".brc";
	
	public static final String policyExt	= ".policy";
	
	public static final String antExt		= ".ant";
	
	
	/**
	 * Batch burn scheduler user ID
	 */
	
	public static final String BATCH_BURN_SCHED   = "Batch-Burn-Scheduler";
	
	
	public static final String JSESSIONID = "JSESSIONID";
	
	public static final String USER_ID	= "userid";
	
	public static final String DOCUMENT_TITLE	= "documenttitle";
	
	public static final String ORIGINAL_DOC_URL = "originalDocURL";
	
	
	public static final String BURN	= "burn"; 
	
	public static final String QUICK = "quick";
	
	public static final String NEW_DOCUMENT = "newdoc";
	
	public static final String REDACTED_DOC_NAME_PATTERN	= "redactedtitle";
	
	/**
	 * Derived key: "redactedtitle" + "editable" gives "redactedtitleeditable". The suffix is a
	 * literal equal to EDITABLE's value, not a reference to it.
	 */
	public static final String REDACTED_DOC_NAME_PATTERN_EDITABLE	= REDACTED_DOC_NAME_PATTERN + "editable";
	
	/**
	 * Plain text; Java does not expand ${...} inside string literals, so callers receive the token
	 * exactly as "${originalName}".
	 */
	public static final String ORIGINAL_DOC_EXPRESSION = "${originalName}";
	
	public static final String PREVIEW_MODE	= "previewMode";
	
	public static final String MULTI_BATCH	= "multiBatch";
	
	public static final String NEW_TEMPLATE = "newTemplate";
	
	public static final String NEW_SCHEDULE = "newSchedule";
	
	public static final String DESTINATION_FOLDER = "redacteddestination";
	
	/**
	 * Gives "redacteddestinationeditable".
	 */
	public static final String DESTINATION_FOLDER_EDITABLE = DESTINATION_FOLDER + "editable";
	
	public static final String ORIGINAL_DOC_NAME_PATTERN	= "originaltitle";
	
	/**
	 * Gives "originaltitleeditable"; the next key gives "originaltitleenabled", mirroring the
	 * values of EDITABLE and ENABLED.
	 */
	public static final String ORIGINAL_DOC_NAME_PATTERN_EDITABLE	= ORIGINAL_DOC_NAME_PATTERN + "editable";
	
	public static final String ORIGINAL_DOC_NAME_PATTERN_ENABLED	= ORIGINAL_DOC_NAME_PATTERN + "enabled"; 
	
	public static final String ORIGINAL_FOLDER = "originaldestination";
	
	/**
	 * Gives "originaldestinationeditable" and, below it, "originaldestinationenabled".
	 */
	public static final String ORIGINAL_FOLDER_EDITABLE = ORIGINAL_FOLDER + "editable";
	
	public static final String ORIGINAL_FOLDER_ENABLED = ORIGINAL_FOLDER + "enabled";
	
	public static final String PASSWORD = "password";
	
	public static final String PASSWORD_CONFIRM = "passwordConfirm";
	
	public static final String NEW_PASSWORD = "passwordNew";
	
	public static final String USER_ID_UPDATE = "useridUpdate";
	
	/** whether a repository configuration is to be validated. */
	public static final String REPOSITORY_VALIDATION = "repositoryValidation";
	
	public static final String REPOSITORY_TYPE = "repositoryType";
	
	public static final String REDACTION_PERSISTENCE_TYPE = "redactionPersistence";
	
	/**
	 * Seven keys in a fixed order. BURN_CONFIG_UPDATE_TYPE and MAX_BURN_ATTEMPTS are not among
	 * them.
	 */
	public static final String [] burnConfigSaveParameters = {
		BURN_CONFIGURATION_ID
		,BURN_CONFIGURATION_NAME
		,DOCUMENT_ID
		,ANNOTATION_ID
		,BURN_CONFIG_DESCRIPTION
		,LAST_MODIFIED_TIME
		,TEMPORARY
	};
	
	/*
	 * Scope keys.
	 */
	public static final String REQUEST = "request";
	
	public static final String SESSION = "session";
	
	public static final String APPLICATION = "application";
	
	public static final String TEXT = "text";
	
	public static final String BOOLEAN = "boolean";
	
	/** place-holder token. */
	public static final String BURN_CONTAINED = "{burncontained}";
	
	/* 
	 * XML paths within a redaction policy
	 */
	public static final String POLICY_PATH = "/redactionpolicy";
	
	/**
	 * Each path extends one declared above it, so changing POLICY_PATH moves all of them.
	 * ORIG_DEST_PATH resolves to "/redactionpolicy/filing/original/destinationlist/destination".
	 */
	public static final String FILING_PATH = POLICY_PATH + "/filing";
	
	public static final String REDACTION_PATH = POLICY_PATH + "/redaction";
	
	public static final String ORIG_SETTING_PATH = FILING_PATH + "/original";
	
	public static final String REDACT_SETTINGS_PATH = FILING_PATH + "/redacted";
	
	public static final String DEST_FRAGMENT = "/destinationlist/destination";
	
	public static final String ORIG_NAME_PATH = ORIG_SETTING_PATH + "/title";
	
	public static final String ORIG_DEST_PATH = 
		ORIG_SETTING_PATH + DEST_FRAGMENT;
	
	/**
	 * Resolves to "/redactionpolicy/filing/redacted/title".
	 */
	public static final String REDACT_NAME_PATH = REDACT_SETTINGS_PATH + "/title";
	
	public static final String REDACT_DEST_PATH = REDACT_SETTINGS_PATH + DEST_FRAGMENT;
	
	/**
	 * Spells out "/redactionpolicy" itself rather than using POLICY_PATH, so the two must be kept
	 * in step by hand. The predicate is left open here and closed by getSecurityPath.
	 */
	private static String SECURITY_PATH_PREFIX = 
		"/redactionpolicy/schedulesecurity/permissionlist/permission[@parameter=";

	/**
	 * get an XmlPath to access a schedule security permission.
	 * @param paramName the parameter name (parameter attribute).
	 * @return the XmlPath for the permission node.
	 * @throws Exception if the path cannot be parsed.
	 */
	public static XmlPath getSecurityPath (String paramName) throws Exception {
		// paramName is inserted verbatim, so any quoting the path syntax needs must come with it:
		// "'x'" yields ".../permission[@parameter='x']". A null argument becomes the text "null".
		// Parse failures surface as the declared Exception.
		return XmlPath.parse(SECURITY_PATH_PREFIX + paramName + "]");
	}
}
