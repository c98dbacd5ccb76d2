package com.zalnoren.mbs.framework.resman;

/**
 * Constants for internal use of Resource manager
 */
public interface ResourceConstants {
  /**
   * String constant name used for property in put/processProperty
   */
  public static final String OPEN_FILES = "open_files";

  /**
   * String constant name used for property in put/processProperty
   */
  public static final String WRITE_COUNT = "write_count";

  /**
   * String constant name used for property in put/processProperty
   */
  public static final String NUM_THREADS = "num_threads";

  /**
   * String constant name used for property in put/processProperty
   */
  public static final String NUM_SOCKETS = "num_sockets";

  /**
   * String constant name used for property in put/processProperty
   */
  public static final String NUM_VIOLATIONS = "num_violations";

  /**
   * String constant name used for property in put/processProperty
   */
  public static final String INTERMEDIATE_VIOLATION = "intermediate_violation";

  /**
   * String constant name used for property in put/processProperty
   */
  public static final String CPU_USAGE = "cpu_usage";

  /**
   * String constant name used for property in put/processProperty
   */
  public static final String DISK_USAGE = "disk_usage";

  /**
   * String constant name used for property in put/processProperty
   */
  public static final String NEW_MEMORY_SPACE_SIZE = "new_mem_size";

  /**
   * String constant name used for property in put/processProperty
   */
  public static final String OLD_MEMORY_SPACE_SIZE = "old_mem_size";

  /**
   * String constant name used for property in put/processProperty
   */
  public static final String ACTION_POLICY = "action_policy";

  /**
   * Reserved for future use.
   */
  public static final String CONTEXT_NAME = "context_name";

  /**
   * String constant name used for property in put/processProperty
   */
  public static final String CONTEXT_THREAD_GROUP = "context_thread_group";

  /**
   * String constant name used for property in put/processProperty
   */
  public static final String CONTEXT_BUNDLES = "context_bundles";

  /**
   * String constant for name of the free memory
   * 
   */
  public static final String MEM_FREE = "mem_free";

  /**
   * String constant for name of the used memory
   * 
   */
  public static final String MEM_USED = "mem_used";

  /**
   * String constant for name of the total amount of memory
   * 
   */
  public static final String MEM_TOTAL = "mem_total";

  /** String constant for name of the process cpu usage */
  public static final String CPU_USAGE_PROCESS = "process_cpu_usage";

  /** String constant for name of the process number of sockets */
  public static final String NUM_SOCKETS_PROCESS = "process_num_sockets";

  /** String constant for name of the process number of threads */
  public static final String NUM_THREADS_PROCESS = "process_num_threads";

  /** String constant for name of the process disk usage statistics */
  public static final String DISK_USAGE_PROCESS = "process_disk_usage";

  /** String constant for name of the empty context */
  public static final String EMPTY_CONTEXT = "EmptyContext";

  /** Constant for name of the CPU violation */
  public static final int CPU_VIOLATION = 0;

  /** Constant for name of the MEMORY violation */
  public static final int MEM_VIOLATION = 1;

  /** Constant for name of the DISK violation */
  public static final int DISK_VIOLATION = 2;

  /** Constant for name of the THREAD violation */
  public static final int THREAD_VIOLATION = 3;

  /** Constant for name of the SOCKET violation */
  public static final int SOCKET_VIOLATION = 4;

  /** String constant for name of the Resource context name */
  public static final String RESOURCE_CONTEXT_NAME = "context_name";

  /** String constant for name of the Violation policy */
  public static final String VIOLATION_POLICY = "violation_policy";

  /** String constant for name of the Property name */
  public static final String PROPERTY_NAME = "property_name";

  /** String constant for name of the Property value */
  public static final String PROPERTY_VALUE = "property_value";

  /** String constant for name of the Property maximum value */
  public static final String PROPERTY_MAX_VALUE = "property_max_value";
}
