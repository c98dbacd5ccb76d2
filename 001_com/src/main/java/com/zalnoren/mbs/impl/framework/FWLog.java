package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.security.AbstractPEA;
import com.zalnoren.util.io.PDataStream;
import com.zalnoren.util.log.AsyncLogger;
import com.zalnoren.util.log.ConsoleLogger;
import com.zalnoren.util.log.FileLogger;
import com.zalnoren.util.log.FileLoggerExt;
import com.zalnoren.util.log.LogEntry;
import com.zalnoren.util.log.Logger;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>Central framework logging class.</p>
 * 
 * <p>When using:
 * <xmp>
 *     FWLog.instance.info(... );
 * </xmp>
 * 
 */
public final class FWLog extends Logger implements TimeListener, Runnable {

    static long loadTime = 0;

    /**Read from the mbs.log.errorlevel property*/
    public static boolean debugExceptions = Framework.getBooleanRev("mbs.log.errorlevel");
    
    /**
     * Effective log level, fixed once at class load; entry0 compares each entry's level against it
     * to decide whether the console also gets a copy.
     */
    public static final int LVL = initLogLevel();
    private static final int initLogLevel(){
        String instr = Framework.sysprops.getProperty("mbs.framework.log.level");
        if (instr == null || instr.length() <= 0) { // not set
            return 4; // default
        }

        /*
         * the user would be able to specify level using both letters and numbers
         */
        char c = instr.charAt(0);
        switch (c) {
        case 'd': case 'D':
            return 4;
        case 'i': case 'I':
            return 3;
        case 'w': case 'W':
            return 2;
        case 'e': case 'E':
            return 1;
        }
        // Only the first character counts, so "3x" gives 3 and "debug" gives 4; a digit maps
        // straight to its value, covering 0 to 9.
        if (c >= '0' && c <= '9') {
            return c - '0';
        }

        // Any other leading character, such as 'x', falls back to the debug level.
        return 4; // default
    }

    /*
     * Parses a ';' separated list of debug order numbers.
     */
    protected static void initDebug(String debug) {
        if(debug == null){
            return;
        }
        
        int currSemPos = 0;
        int nextSemPos = 0;
        // Walks each ';'-terminated token, e.g. "1;5;12" runs 1 and 5 here, then 12 after the
        // loop; a value of 0 stops the walk early.
        while ((nextSemPos = debug.indexOf(";", currSemPos)) != -1) {
            // Tokens longer than two characters are rejected without parsing, so "100" warns as
            // unsupported instead of being parsed; an empty token between ";;" still reaches
            // parseInt and warns as invalid.
            if ((nextSemPos - currSemPos) <= 2) { // debug value fits in two characters
                String currDebug = debug.substring(currSemPos, nextSemPos);
                try {
                    boolean endLoop = processDebug(Integer.parseInt(currDebug));
                    if (endLoop)
                        return;
                } catch (Throwable t) {
                    instance.warning(0, NLS.fmt("Invalid debug level : {0}", currDebug), t);
                }
                
            } else {
                instance.warning(0, NLS.fmt("Unsupported debug level: {0}", debug
                        .substring(currSemPos, nextSemPos)), null);
            }
            currSemPos = nextSemPos + 1; // 1 is the length of ";"
            // A trailing ';' leaves nothing after it, so "1;" returns here instead of parsing an
            // empty remainder.
            if (currSemPos == debug.length()) {
                return;
            }
        }

        // we get here when the last order number hasn't been processed.
        String orderNumber = debug.substring(currSemPos);
        // The text after the last ';' (or the whole string when it has none) gets the same
        // two-character and parse checks as the tokens above.
        if(orderNumber.length() > 2){
            instance.warning(0, NLS.fmt("Unsupported debug level: {0}", orderNumber), null);
        } else {
            try {
                int currDebug = Integer.parseInt(orderNumber);
                processDebug(currDebug);
            } catch (Throwable t) {
                instance.warning(0, NLS.fmt("Invalid debug level : {0}", orderNumber), t);
            }
        }
    }

    /*
     * Used by the initDebug()
     */
    private static final boolean processDebug(int debugInt) {
        switch (debugInt) {
        // Returning true makes initDebug ignore every later token, so "3;0;5" leaves all flags
        // listed here off; transactions is not among them and keeps its value.
        case 0:
            // zero turns off all the debugs except transactions
            framework     = false;
            packages      = false;
            services      = false;
            events        = false;
            bundles       = false;
            classProvider = false;
            storage       = false;
            boot          = false;
            handlers      = false;
            securitySimple          = false;
            securityIntermediate             = false;
            securityFull            = false;
            resman        = false;
            startLevel    = false;
            fwaccess      = false;
            faultman      = false;
            certManager   = false;
            comms         = false;
            restartManager = false;
            return true;
        case 1:
            framework = true;
            break;
        case 2:
            packages = true;
            break;
        case 3:
            services = true;
            break;
        case 4:
            events = true;
            break;
        case 5:
            bundles = true;
            break;
        case 6:
            classProvider = true;
            break;
        case 7:
            storage = true;
            break;
        case 8:
            boot = true;
            break;
        case 9:
            handlers = true;
            break;
        case 10:
            securitySimple = true;
            break;
        case 11:
            securityIntermediate = true;
            break;
        case 12:
            securityFull = true;
            break;
        case 13:
            resman = true;
            break;
        case 14:
            startLevel = true;
            break;
        case 15:
            fwaccess = true;
            break;
        case 16:
            faultman = true;
            break;
        case 17:
            certManager = true;
            break;
        // Values 18 and 20 have no flag and fall to the default warning.
        case 19:
            transactions = true;
            break;
        case 21:
            comms = true;
            break;
        case 22:
            restartManager = true;
            break;
        default:
            instance.warning(0, NLS.fmt("Unsupported debug level: {0}", Integer.toString(debugInt)), null);
        }
        return false;
    }
    
    public static boolean framework     = false;
    public static boolean packages      = false;
    public static boolean services      = false;
    public static boolean events        = false;
    public static boolean bundles       = false;
    public static boolean classProvider = false;
    public static boolean storage       = false;
    public static boolean boot          = false;
    public static boolean handlers      = false;
    public static boolean securitySimple          = false;
    public static boolean securityIntermediate             = false;
    public static boolean securityFull            = false;
    public static boolean resman        = false;
    public static boolean startLevel    = false;
    public static boolean fwaccess      = false;
    public static boolean faultman      = false;
    public static boolean certManager   = false;
    public static boolean transactions  = false;
    public static boolean comms         = false;
    public static boolean restartManager= false;
    public static boolean platformState = false;
    public static boolean backupAdmin   = false;
    
    public static boolean measurements;
    public static boolean simple_measurements;
    public static boolean intermediate_measurements;
    public static boolean measurements_bundles;
    
    /**
     * Measures the time between begin and end calls of named events.
     */    
    private MicroBench bench;
    /**
     * Main logger.
     */
    Logger main;
    
    Logger console;
    
    /**
     * Created during static initialization after LVL and debugExceptions, which init() and entry0
     * read; the debug flags declared above are also set by then.
     */
    public static final FWLog instance = new FWLog();

    protected static boolean disposed = false;
    /**
     * Closes the console before main so the closing message goes only to the main logger; both are
     * nulled, so entry0 skips main afterwards.
     */
    static void dispose(){
        if(instance != null){
            if(instance.console != null){
                instance.console.close();
                instance.console = null;
            }
            if(instance.main != null){
                instance.main.info(0, "Framework core log was closed.");
                instance.main.close();
                instance.main = null;
            }
        }
        disposed = true;
    }

    private FWLog() { 
        init();
    }

    boolean useEventThread;
    
    long timeThreshold;
    
    protected void init(){
        if (Logger.LOG_SIMPLE) {
            console = main = ConsoleLogger.getInstance();
        }
        else {
            // The console logger exists only when this property is set; otherwise it stays null
            // until main falls back to it.
            if(Framework.getBooleanRev("mbs.log.errorlevel")){ // ERROR level - log at console
                console = Start.useLogDispatcher ? AsyncLogger.getInstance() : ConsoleLogger.getInstance();
                console.setFormatter(new ShortFormatter());
            }
    
            /*
             * When the event thread is used, the file logger flushes
             * through a time event instead of on each entry.
             */
            useEventThread = Framework.getBooleanRev("mbs.log.useEventThread");
            timeThreshold = Framework.getLong("mbs.log.file.timeThreshold", -1);
            String file = Framework.sysprops.getProperty("mbs.log.file.dir");
            if(file != null){
                File basedir = new File(file);
                basedir.mkdirs();
                
                // An IOException here leaves main null and is reported through console, or through
                // a ConsoleLogger when mbs.log.errorlevel left console null.
                try{ // everything else is fault tolerant - this is not, as we won't make any sense without it
                    FileLogger mainFile = null;
                    boolean notInline = Framework.getBoolean("mbs.log.file.not_inline");
                    // With the event thread, the file logger gets a false flag and FWLog is set as
                    // its callback, so flushing is driven through run() and time().
                    main = mainFile = notInline ? 
                            new FileLoggerExt(basedir, -1, !useEventThread) : 
                            new FileLogger(basedir, null, -1, null, !useEventThread);  
    
                    if(useEventThread){
                        mainFile.setCallback(this);
                    }
    
                    f = (FileLogger) this.main;
                    
                    /*
                     * Now read the settings file.
                     */
                    int entriesThreshold = Framework.getInt("mbs.log.file.entriesThreshold", -1); //100
                    int backups = Framework.getInt("mbs.log.file.backups", -1); //4
                    long maxFileSize = Framework.getLong("mbs.log.file.size", -1); // 64kb default
                    
                    boolean mutable = false;
                    
                    // The settings file is used only when none of the four properties is set;
                    // mutable then tells saveLoggerSettings to write the values back.
                    if(backups == -1 && maxFileSize == -1 && timeThreshold == -1 && entriesThreshold == -1){
                        // only read this if properties have not been set - otherwise no logger settings file should be required
                        settings = new File(basedir, "settings");
                        mutable = true;
                        if(settings.exists()){
                            try{
                                FileInputStream is = new FileInputStream(settings);
                                // Read order must match saveLoggerSettings: long, int, int, long,
                                // 24 bytes in all.
                                timeThreshold = com.zalnoren.util.io.PDataStream.readLong(is); // ten seconds default
                                entriesThreshold = com.zalnoren.util.io.PDataStream.readInt(is); // 100 entries default
                                backups = com.zalnoren.util.io.PDataStream.readInt(is); // 4 backups default
                                maxFileSize = com.zalnoren.util.io.PDataStream.readLong(is);
                                is.close();
                            } catch(IOException ioExc){
                                if(FWLog.LVL >= 2){
                                    (console != null ? console : main).warning(0, "[FWLog] Failed to read log settings file: {0}", ioExc);
                                }
                            }
                        } /* otherwise defaults will be provided
                           * through the simple setters */
                    }
    
                    f.setMaxBackups((backups == -1) ? 4 : backups);
                    f.setMaxFileSize((maxFileSize == -1) ? 64*1024 : maxFileSize);
                    // The default is also stored back into timeThreshold, so getTimeout returns
                    // 10000 and not -1.
                    f.setTimeThreshold((timeThreshold == -1) ? (timeThreshold = 10000) : timeThreshold);
                    f.setEntriesThreshold((entriesThreshold == -1) ? 100 : entriesThreshold);
                    f.setMutable(mutable);
                } catch(IOException e){
                    (console != null ? console : ConsoleLogger.getInstance()).error(0, "[FWLog] Failed to initialize file logger, using console", e); 
                }
            } else {
                // Without a file directory the console is the only sink, and main stays null
                // unless mbs.log.errorlevel created it.
                main = console;
            }
    
            // Last fallback so entry0 and setDebugOn always have a main logger after init.
            if(main == null) {
                main = ConsoleLogger.getInstance();
                main.setFormatter(new ShortFormatter());
            }
        }
        
        setDebugOn(true);
        
        boolean measure = measurements | simple_measurements | intermediate_measurements | measurements_bundles;
        bench = measure? new MicroBench() : null;
        disposed = false;
        if (Framework.launchedThrouhtFactory) {
            // pea stays null unless launched through the factory; entry() calls it whenever
            // Framework.useDoPrivileged is set.
            pea = new LogPEA();
        }
    }
    
    void saveLoggerSettings(){
        // f is assigned only when a file directory was configured; mutable holds only when the
        // settings file path was used.
        if(f.isMutable()){
            try{
                // The 24-byte buffer holds the whole record: 8 + 4 + 4 + 8 bytes.
                OutputStream os = new BufferedOutputStream(new FileOutputStream(settings), 24);
                com.zalnoren.util.io.PDataStream.writeLong(f.getTimeThreshold(), os);
                com.zalnoren.util.io.PDataStream.writeInt(f.getEntriesThreshold(), os);
                com.zalnoren.util.io.PDataStream.writeInt(f.getMaxBackups(), os);
                com.zalnoren.util.io.PDataStream.writeLong(f.getMaxFileSize(), os);
                os.flush();
                os.close();
            } catch(IOException ioExc){
                if(FWLog.LVL >= 2){
                    (console != null ? console : main).warning(0, "[FWLog] Error saving log settings", ioExc);
                }
            }
        } // otherwise there is no need to store anything  
    }
    
    /**
     * Does nothing; the underlying loggers are closed by dispose().
     */
    public void close() {
    }

    /**
     * Sets the debug flag on this logger and the underlying loggers.
     */
    public void setDebugOn(boolean val){
        super.setDebugOn(val);
        
            if(console != null){
                console.setDebugOn(val);
            }
            // main is not null-checked here, so calling this after dispose() fails.
            main.setDebugOn(val);
    }
    
    /**Logs the entry, through the PEA when privileged calls are used*/
    protected void entry(LogEntry entry) {
        if(Framework.useDoPrivileged){
            try{
                // Exceptions from the privileged call are dropped, so a failed entry leaves no
                // trace.
                pea.doPrivileged(0, entry, null);
            } catch(Exception e){
                /* ignored */                    
            }
        } else {
            entry0(entry);
        }
    }

    void entry0(LogEntry entry){

        try{
            /*
             * main may be cleared by dispose(), so it is read only once
             */
            Logger main;
            // Reading the field once into a local keeps a concurrent dispose() from nulling it
            // between check and use.
            if((main = this.main) != null){
                main.log(entry.level, entry.tstamp, entry.module, entry.message, entry.throwable);
            }
    
            // Entries whose level is at or below LVL are echoed to the console unless it is the
            // same object as main, which would print them twice.
            if(LVL >= entry.level){
                if(console != main && console != null){
                    console.log(entry.level, entry.tstamp, entry.module, entry.message, entry.throwable);
                }
            } else {
                // callers are expected to check LVL before logging; without a console this goes to main
                Logger out = (console != null) ? console : main;
                if(out != null){
                    out.log(2, -1L, 0L, "--------------- Error using FW Log, always check the LVL flag",
                            new Throwable());
                }
            }
        }finally{
            // The entry is released even if a logger throws, so it must not be used after this
            // call.
            entry.release();
        }
    }

    /*
     * Measurements section
     */
    
    /**
     * Log a measurement. Primarily used for debugging.
     */
    public final void measure(String mesg, boolean finalVal){
        try{
            boolean measure = measurements | simple_measurements | intermediate_measurements | measurements_bundles;
            
            // Without a measurement flag or collector, the text goes to the debug log.
            if(measure && Framework.fwMeasurement != null){
                Framework.fwMeasurement.log(mesg, finalVal);
            }else{
                debug(0, mesg, null);
            }
        }catch (Throwable t) {
            // ignored
            }
    }

    /**
     * Starts measuring the given event when measurements are enabled.
     */
    public final void begin(String event) {
        boolean measure = measurements | simple_measurements | intermediate_measurements | measurements_bundles;
        if (!measure) return;

        // bench is created lazily because the measurement flags can be switched on after init()
        // ran.
        if(bench == null){
            bench = new MicroBench();
        }
        
        bench.begin(event);
    }
    
    /**
     * Returns the duration of the measurement
     * @param event name of the measurement ending
     * @return duration, or 0 if nothing is measured
     */
    public final long end(String event) {
        if(bench == null){
            return 0;
        }
        return bench.end(event);
    }

    /**
     * Printout all measurements done within bench
     */
    public void printMeasurements(){
        if(bench == null){
            return;
        }
        measure(bench.toString(), false);
    }

    private static AbstractPEA pea;
    
    FileLogger f;
    File settings;
    
    /**
     * The time threshold of the file logger.
     */
    public final long getTimeout() {
        return timeThreshold;
    }
    
    /**
     * When the time threshold is reached, flushes the file logger output.
     */
    public final void time(int type) {
        // Clearing state first lets the next run() schedule a new flush event.
        synchronized(this){
            state = 0;
        }
        Logger logger;
        // The cast assumes main is a FileLogger, which holds when time events come from the
        // event-thread file logger set up in init().
        if((logger = this.main) != null){ 
            ((FileLogger)logger).flush();
        }
    }
    
    /**
     * 0 - no time event scheduled, 1 - a time event is scheduled
     */
    int state = 0;
    
    public void run() {
        // events may not be available yet
        if(Framework.events == null){
            return;
        }
        boolean addTimer = false;
        synchronized(this){
            // Only the first caller while state is 0 adds the timer, so bursts of entries give a
            // single pending flush.
            if(state == 0){
                state = 1;
                addTimer = true;
            }
        }
        
        if(addTimer){
            Framework.events.addTimeEvent(this, 0);
        }
    }
}
