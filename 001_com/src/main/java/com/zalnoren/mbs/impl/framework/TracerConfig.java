/*
 * Turns numeric tracer codes into readable text. load fills one int-keyed table with module names
 * under negated IDs and message texts under positive IDs. It also builds a small table that links
 * some end IDs to their start IDs. buildDebugString then formats a line as prefix, bracketed
 * module name, message text and optional extra text, and falls back to the raw decimal numbers
 * when a code has no entry. Both tables stay null until load runs, so load must come before
 * buildDebugString.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.hash.HashIntObjNS;

/**
 * Tracer configuration.
 */
public final class TracerConfig {

  /**
   * One table serves both kinds of code. Module names are stored under the negated module ID and
   * message texts under the positive message ID, so module 0x400 (key -0x400, Events) and message
   * 0x0400 (Clearing storage garbage took) never collide.
   */
  private HashIntObjNS map;
  /**
   * Holds boxed start IDs keyed by end IDs that have no text of their own in map. getMsgValue
   * consults it only after map misses.
   */
  private HashIntObjNS starts;

  /**
   * Builds a fresh table from fixed literals on every call. The local named map shadows the field,
   * and load assigns the result to the field.
   */
  private final HashIntObjNS constructMap() {
    HashIntObjNS map = new HashIntObjNS(360);
    // Module keys are negative multiples of 0x100 from -0x100 down to -0x1500. -0x1200 is not
    // among them, so module 0x1200 prints as its decimal number 4608.
    map.put(-0x100, "Framework");
    map.put(-0x200, "Packages");
    map.put(-0x300, "Services");
    map.put(-0x400, "Events");
    map.put(-0x500, "Bundles");
    map.put(-0x600, "Class Provider");
    map.put(-0x700, "Storage");
    map.put(-0x800, "Boot");
    map.put(-0x900, "Handlers");
    map.put(-0xa00, "SecuritySimple");
    map.put(-0xb00, "SecurityFull");
    map.put(-0xc00, "Resource Manager");
    map.put(-0xd00, "Start Level Service");
    map.put(-0xe00, "Framework Access Service");
    map.put(-0xf00, "Fault Manager Service");
    map.put(-0x1000, "Package Admin Service");
    map.put(-0x1100, "Flash Manager Service");
    map.put(-0x1300, "Permission Admin Service");
    map.put(-0x1400, "Conditional Permission Admin Service");
    map.put(-0x1500, "Priviliged Threads Manager Service");
    
    // Startup phase texts. Some begin and end markers sit under unrelated IDs, such as 0x005B
    // [BEGIN - FW && bundles] and 0x0042/0x0043 [END - FW && bundles], so no arithmetic links
    // them.
    map.put(0x0032, "Loading system properties from prs file took ");
    map.put(0x13BA, "Loading system properties from Config class took ");
    map.put(0x005B, "[BEGIN - FW && bundles]");
    map.put(0x0033, "Initializing server output took ");
    map.put(0x0428, "Parsing tracer map took ");
    map.put(0x042E, "Checking certificate took ");
    map.put(0x042F, "Creating tracer module took ");
    map.put(0x0430, "System startup delay took ");

    map.put(0x0034, "Creating PSecurityManager took ");
    map.put(0x0035, "[END - Framework] Initializing Framework core took ");
    map.put(0x0036, "[BEGIN - Framework] Reading some vital system properties took ");
    map.put(0x0037, "Creating and initializing Bundles Manager took ");
    map.put(0x0038, "(Included in [END - BundleActivator.start()]) Creating ClassProvider of");
    map.put(0x0039, "Creating and initializing Resource Manager took ");
    map.put(0x003A, "[END - Init EventsManager] Creating and initializing EventsManager took ");
    map.put(0x003B, "Creating and initializing PackagesManager took ");
    map.put(0x003C, "Creating and initializing ServicesManager took ");
    map.put(0x003D, "Creating and initializing HandlersManager took ");
    map.put(0x003E, "Creating System Bundle took ");
    map.put(0x003F, "Loading Storage implementation class took ");
    map.put(0x0427, "[END - Storage] Creating Storage implementation took ");
    map.put(0x04B0, "[BEGIN - Storage] Loading referent classes took ");
    map.put(0x0040, "[END - Creating Security] Creating Security implementation took ");
    map.put(0x0041, "Initializing System Bundle took ");
    map.put(0x03F1, "[BEGIN - BundlesManager] Loading BundlesManager");
    map.put(0x0031, "[END - BundlesManager] Loading BundlesManager took ");
    map.put(0x0042, "[END - FW && bundles] Used memory after startup of framework and bundles");
    map.put(0x0043, "(**) [END - FW && bundles] Time for startup of framework and bundles");
    // Texts ending in 'took ' keep a trailing space while others have none. buildDebugString
    // appends its ': ' separator directly after the text, so that space appears before the
    // separator.
    map.put(0x042C, "[BEGIN - start bundle] Starting bundle");
    map.put(0x0814, "Starting bundle");
    map.put(0x042D, "Executing start method");
    map.put(0x0044, "(++)(!) [END - start bundle] Starting bundle");
    map.put(0x0BFC, "[BEGIN - BundleActivator.start()] Starting bundle");
    map.put(0x0FE4, "(+) [END - BundleActivator.start()] Starting bundle");
    map.put(0x13CC, "(+) Instantiating BundleActivator of");
    map.put(0x0045, "(!) Initial bundle resolve");
    map.put(0x1B58, "Changing persistent state of bundle to started");
    map.put(0x005A, "[END - init bundle] Initializing bundle");
    map.put(0x03EE, "[BEGIN - init bundle] Creating ArchiveParser of bundle");
    map.put(0x03EF, "Loading and parsing manifest of bundle");
    map.put(0x03F0, "Select native library and create BundleLoader of bundle");
    map.put(0x03E8, "Init of Start Level took ");
    map.put(0x03EA, "[END - init all bundles] took ");
    map.put(0x07D2, "[BEGIN - init all bundles]");
    map.put(0x07D3, "(*)($$) INIT FRAMEWORK (BUNDLE RELATED PART) took ");
    map.put(0x0BBB, "(*) INIT FRAMEWORK (FRAMEWORK OFFSET) took ");
    map.put(0x0FA3, "(*)(!!) TOTAL BUNDLE LOAD AND START TIME took ");
    map.put(0x138B, "(*) TOTAL FRAMEWORK CORE took ");
    map.put(0x03EB, "Time to register Start Level Service took ");
    map.put(0x03ED, "Fire events (BundleEvent, FrameworkEvent) for System Bundle took ");
    map.put(0x03F2, "nothing");
    map.put(0x03FC, "Creating Flash Manager took ");
    map.put(0x03FF, "Creating native directory and adding bundle listener took ");
    map.put(0x0400, "Clearing storage garbage took ");
    map.put(0x0401, "Creating storage root directory and lock files took ");
    map.put(0x0429, "Opening ZipFile");
    map.put(0x1B59, "[BEGIN - creating BundleImpl]");
    map.put(0x1B5A, "(!) [END - creating BundleImpl]");
    map.put(0x1B5B, "Preparation for loading bundles took ");
    map.put(0x1B5C, "Init Framework (bundle related part 1)");
    map.put(0x1B5D, "($) Init Framework (bundle related part 2)");
    
    // Class loading texts in the 0x0065–0x0073 range. End IDs 0x0066, 0x0068 and 0x006D are not in
    // this table, and getMsgValue resolves them through starts as END OF plus the start text.
    map.put(0x0065, "Loading class from jar archive");
    map.put(0x0075, "Loading class from jxe archive");
    map.put(0x0067, "Defining and resolving class");
    map.put(0x0069, "Finalizing class loader");
    map.put(0x0079, "Cannot load class from jar archive");
    map.put(0x007B, "Cannot load class from jxe archive");
    map.put(0x006A, "(+) Bytes loaded from jar");
    map.put(0x03E7, "(+) Bytes loaded for resources");
    map.put(0x03E6, "(+) Loaded system classes");
    map.put(0x03E5, "(+) Loaded framework classes");
    map.put(0x006E, "(+) JXE loaded");
    map.put(0x006B, "(+) Classes defined in bundle loader of jar");
    map.put(0x006C, "Loading class through system class loader");
    map.put(0x006F, "The class is not found in the system classpath");
    map.put(0x0070, "The bundle has no reference to its BundleLoader class");
    map.put(0x0071, "The class is not found in import");
    map.put(0x0072, "The class name doesn't satisfy include/exclude directives of the export package");
    map.put(0x0073, "The class is not found anywhere");
    
    // Each ID here is a plain load counter's ID plus 10000 (0x2710). For example, 0x006A (106,
    // Bytes loaded from jar) becomes 0x277A (10106), and 0x03E7 (999) becomes 0x2AF7 (10999).
    map.put(0x277A, "(Includes some loading, measured in [END - BundleActivator.start()]) Bytes loaded from jar");
    map.put(0x2AF7, "(Includes some loading, measured in [END - BundleActivator.start()]) Bytes loaded for resources");
    map.put(0x2AF6, "(Includes some loading, measured in [END - BundleActivator.start()]) Loaded system classes");
    map.put(0x2AF5, "(Includes some loading, measured in [END - BundleActivator.start()]) Loaded framework classes");
    map.put(0x277E, "(Includes some loading, measured in [END - BundleActivator.start()]) JXE loaded");
    map.put(0x277B, "(Includes some loading, measured in [END - BundleActivator.start()]) Classes defined in bundle loader of jar");

    map.put(0x00C9, "Request to refresh packages for");
    map.put(0x00CA, "Refreshing packages for");

    // Storage messages. The save-properties begin marker is 0x0137 and its end is 0x012D, so a
    // begin ID is not always below its end ID.
    map.put(0x012C, "Clearing storage garbage");
    map.put(0x0137, "[BEGIN] Saving properties file");
    map.put(0x012D, "[END] Saving properties file");
    map.put(0x012E, "Saving jar archive");
    map.put(0x012F, "Loading properties file");
    map.put(0x0130, "Saving manifest file");
    map.put(0x0131, "[BEGIN - add bundle to storage] bundle");
    map.put(0x0132, "[END - add bundle to storage] bundle");
    map.put(0x0133, "[BEGIN - move bundle data files from the old bundle version to the new version]");
    map.put(0x0134, "[END - move bundle data files from the old bundle version to the new version]");
    map.put(0x0135, "[BEGIN - get native library]");
    map.put(0x0136, "[END - get native library]");
    map.put(0x0138, "");

    map.put(0x0155, "Request to add file for flushing");
    map.put(0x0156, "Reading file from flash in ram");
    map.put(0x0157, "File was flushed from ram in flash");
    map.put(0x0159, "Error notifying FlashListener for file");

    map.put(0x0191, "Initial bundle start level changed to ");
    map.put(0x0192, "Request to change framework start level to ");
    map.put(0x0193, "Request to change start level of bundle ");
    map.put(0x0194, "Change of framework start level to");
    map.put(0x0195, "Change of start level of bundle ");

    // Listener dispatch is another reversed pair: 0x01FC opens and 0x01FB, one below it, closes.
    map.put(0x01F5, "Unregistering service");
    map.put(0x01F6, "Changing properties of service");
    map.put(0x01FC, "[BEGIN] - Dispatching event for listener");
    map.put(0x01FB, "[END] - Dispatching event for listener");

    // Lazy service handling occupies the unbroken run 0x1F41 to 0x1F49.
    map.put(0x1F41, "Lazy services from manifest header");
    map.put(0x1F42, "Service is registered under more interfaces than specified as lazy ones");
    map.put(0x1F43, "Generated event");
    map.put(0x1F44, "Registered service that is not declared as lazy in manifest header");
    map.put(0x1F45, "Invalid Manifest Header");
    map.put(0x1F46, "NULL returned for lazy service request");
    map.put(0x1F47, "Replacing fake service object with the real service object");
    map.put(0x1F48, "[BEGIN - starting lazy bundle]");
    map.put(0x1F49, "[END - starting lazy bundle]");

    // Each lifecycle END ID is its BEGIN ID plus 0x14. For example, 0x0259 starting becomes
    // 0x026D, and 0x025D installing becomes 0x0271.
    map.put(0x0259, "[BEGIN] Starting bundle");
    map.put(0x025A, "[BEGIN] Stopping bundle");
    map.put(0x025B, "[BEGIN] Updating bundle");
    map.put(0x025C, "[BEGIN] Uninstalling bundle");
    map.put(0x025D, "[BEGIN] Installing bundle");
    map.put(0x026D, "[END] Starting bundle");
    map.put(0x026E, "[END] Stopping bundle");
    map.put(0x026F, "[END] Updating bundle");
    map.put(0x0270, "[END] Uninstalling bundle");
    map.put(0x0271, "[END] Installing bundle");

    map.put(0x0280, "Error loading bundle: ");

    // Per-call texts for context operations, 0x0263–0x026C, sitting just below the lifecycle end
    // IDs 0x026D–0x0271.
    map.put(0x0263, "Installing bundle");
    map.put(0x0264, "Registering service");
    map.put(0x0265, "Adding framework listener");
    map.put(0x0266, "Removing framework listener");
    map.put(0x0267, "Adding bundle listener");
    map.put(0x0268, "Removing bundle listener");
    map.put(0x0269, "Adding service listener");
    map.put(0x026A, "Removing service listener");
    map.put(0x026B, "Getting ServiceReference");
    map.put(0x026C, "Getting service");

    map.put(0x0277, "Getting resource from archive");
    map.put(0x0278, "Getting manifest headers");
    map.put(0x0279, "Getting registered services from ");
    map.put(0x027A, "Getting used services of ");
    map.put(0x027B, "Getting data file");
    map.put(0x027C, "Getting entry from archive");

    map.put(0x02BD, "Unexpected error in DNChainMatching");

    map.put(0x02D1, "Changing default permissions");
    map.put(0x02D2, "Changing permissions of a bundle");
    map.put(0x02D3, "The following default FilePermission is for a relative path name and will be ignored");

    map.put(0x02DB, "Marking as priviliged");
    map.put(0x02DC, "Unmarking as priviliged");   

    // Permission check outcomes occupy 0x02EF to 0x02F3 in sequence.
    map.put(0x02EF, "Insuffucient local permissions");
    map.put(0x02F0, "Insuffucient permission admin permissions");
    map.put(0x02F1, "Insuffucient conditional permission admin permissions");
    map.put(0x02F2, "Insuffucient combined permissions");
    map.put(0x02F3, "CPA database is empty. Using AllPermission...");

    map.put(0x0321, "Switching to object context");
    map.put(0x0322, "Switching to context");
    map.put(0x0323, "Switching to bundle context");

    map.put(0x0385, "[openFaultFile] Fault file is corrupted!");
    map.put(0x0386, "[openFaultFile] Cannot find first file record!");
    map.put(0x0387, "[fault] Cannot write fault to file!");
    map.put(0x0388, "Logging fault took");

    // URL handling. Begin and end markers are consecutive IDs here: 0x2EE1/0x2EE2, 0x2EEB/0x2EEC
    // and 0x2EED/0x2EEE.
    map.put(0x2EE1, "[BEGIN] Open connection");
    map.put(0x2EE2, "[END] Open connection");
    map.put(0x2EE3, "Searching bundle version of");
    map.put(0x2EEB, "[BEGIN] Creating stream handler for protocol");
    map.put(0x2EEC, "[END] Creating stream handler for protocol");
    map.put(0x2EED, "[BEGIN] Creating content handler for mimetype");
    map.put(0x2EEE, "[END] Creating content handler for mimetype");
    map.put(0x2EEF, "Replacing internal stream handler for protocol");
    map.put(0x2EF0, "Replacing internal content handler for protocol");

    map.put(0x32C9, "(Included in Creating and initializing PackagesManager) Loading resolve info took ");

    // EventsManager and EventDispatcher startup timings. 0x36B8 is skipped, so that ID prints as
    // its number 14008.
    map.put(0x36B3, "[BEGIN - Init EventsManager] Loading EventsManager referent classes took");
    map.put(0x36B4, "Creating EventEntry objects took");
    map.put(0x36B5, "[END - create EventDispatcher] Creating EventDispatcher Thread took");
    map.put(0x36B6, "Starting EventDispatcher Thread took");
    map.put(0x36B7, "[BEGIN - create EventDispatcher] Loading EventDispatcher referent classes, creating event queue and calling parent constructor took");
    map.put(0x36B9, "Creating bundleListeners and frameworkListeners took");

    map.put(0x3A99, "[BEGIN - Creating Security] Loading BasicSecurityImpl referent classes took");
    map.put(0x3A9A, "Creating Permission Admin took");
    map.put(0x3A9B, "Creating Conditional Permission Admin took");
    map.put(0x3A9C, "Creating SecurityManagerImpl took");
    map.put(0x3A9D, "Creating DefaultCertificateDatabase took");

    // File and storage cleanup. Begin/end pairs interleave: delete-only-subjars uses 0x04ED/0x04EF
    // and remove-bundle uses 0x04EE/0x04F0.
    map.put(0x04E2, "Deleting file");
    map.put(0x04E3, "The file can not be deleted");
    map.put(0x04E4, "Copying file");
    map.put(0x04E6, "[BEGIN - delete old storage]");
    map.put(0x04E7, "[END - delete old storage] took");
    map.put(0x04E8, "Saving file");
    map.put(0x04E9, "[BEGIN - delete bundle data files] bundle");
    map.put(0x04EA, "[END - delete bundle data files] bundle");
    map.put(0x04EB, "[BEGIN - clear zombies]");
    map.put(0x04EC, "[END - clear zombies] took");
    map.put(0x04ED, "[BEGIN - delete only subjars] bundle");
    map.put(0x04EE, "[BEGIN - remove bundle from storage] bundle");
    map.put(0x04EF, "[END - delete only subjars] bundle");
    map.put(0x04F0, "[END - remove bundle from storage] bundle");

    // Timing and lookup texts from 0x4269 to 0x4282, with 0x426F unassigned.
    map.put(0x4269, "Changing debug mode took");
    map.put(0x426A, "Clearing storage garbage took");
    map.put(0x426B, "Updating bundle took");
    map.put(0x426C, "Flushing dumps took");
    map.put(0x426D, "Obtaining lazy state for bundle");
    map.put(0x426E, "Checking for a lazy service");
    map.put(0x4270, "Installing bundle from file");
    map.put(0x4271, "Notificaton for additional storage partition");
    map.put(0x4272, "Installing bundle in specific storage took");
    map.put(0x4273, "Obtaining bundle context for bundle");
    map.put(0x4274, "Posting framework event took");
    map.put(0x4275, "Logging measurement dump took");
    map.put(0x4276, "Triggerring measurement dump for memory took");
    map.put(0x4277, "Obtaining service reference took");
    map.put(0x4278, "Obtaining service reference with filter took");
    map.put(0x4279, "Obtaining service took");
    map.put(0x427A, "Releasing services for bundle");
    map.put(0x427B, "Releasing service");
    map.put(0x427C, "Obtaining bundles with manifest header");
    map.put(0x427D, "Checking bundle's manifest for a header");
    map.put(0x427E, "Obtaining bundle with location");
    map.put(0x427F, "Obtaining resource");
    map.put(0x4280, "Obtaining entry");
    map.put(0x4281, "Error in functional groups file I/O");
    map.put(0x4282, "Checking all bundle manifest for a header");
    
    return map;
  }
  
  // maps an end message ID to the ID of its start message
  private final HashIntObjNS constructStarts() {
    // Holds three pairs, each with the end ID one above its start ID. So msgID 0x0066 prints as
    // END OF Loading class from jar archive.
    HashIntObjNS starts = new HashIntObjNS(5);
    starts.put(0x0066, new Integer(0x0065));
    starts.put(0x0068, new Integer(0x0067));
    starts.put(0x006D, new Integer(0x006C));
    return starts;
  }
  
  /**
   * Negates the argument to reach the module part of the table: 0x0300 becomes key -0x0300, which
   * gives Services. When nothing is stored there, buildDebugString falls back to the number.
   */
  private final String getModuleName(int moduleID) {
    return (String)map.get(-moduleID);
  }
  
  /**
   * Direct text wins. On a miss it tries starts, and if that lookup yields no Integer, unboxing
   * fails inside the try, the catch swallows it, and null comes back. For example, 0x006D resolves
   * to END OF Loading class through system class loader.
   */
  private final String getMsgValue(int msgID) {
    String res = (String)map.get(msgID);
    if (res == null) {
      try {
        int startID = ((Integer)starts.get(msgID)).intValue();
        res = "END OF " + map.get(startID);
      } catch (Exception e) {
      }
    }
    return res;
  }
  
  /**
   * Packs two separators into one array: elements 0–1 give '] ' to close the module name, and
   * elements 2–3 give ': ' before the extra message.
   */
  private static final char[] chars = {']', ' ', ':', ' '};
  
  /**
   * For example, prefix '> ', module 0x0300, msgID 0x0264 and message 'x' give '> [Services]
   * Registering service: x'. Module 9, msgID 0 and a null message give '> [9] '. The
   * StringBuffer(String) constructor throws on a null prefix.
   */
  public String buildDebugString(int moduleID, int msgID, String message, String prefix) {
    StringBuffer sBuf = (new StringBuffer(prefix)).append("[");
    String module = getModuleName(moduleID);
    sBuf.append(module != null ? module : "" + moduleID);
    sBuf.append(chars, 0, 2);
    // msgID 0 means no message text, so nothing, not even the 0, follows '] '.
    if (msgID != 0) {
      String msg = getMsgValue(msgID);
      sBuf.append(msg != null ? msg : "" + msgID);
    }
    // A null message also drops the ': ' separator, so the line ends after the message text or the
    // '] '.
    if (message != null) {
      sBuf.append(chars, 2, 2).append(message);
    }
    return sBuf.toString();
  }
  
  /**
   * Each call replaces both tables with newly built ones rather than merging into the old ones.
   */
  public void load() {
    Debug.instance.dumpMsg("In load method of TracerConfig class", null);
    map = constructMap();
    starts = constructStarts();
  }
}
