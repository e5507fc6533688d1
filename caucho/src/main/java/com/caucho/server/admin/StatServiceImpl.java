/*
 * Collects server statistics by turning JMX attributes and native CPU, network and process probes
 * into named samples, reading them all once per sample period and writing each round to a local
 * StatDatabase and a ClusterStatService. Each Sample's id is the CRC-64 of its name, prefixed with
 * the server's two-digit index, so the same name keeps the same id. The sample list lives in an
 * AtomicReference and is replaced copy-on-write, with a cached id array cleared on every addition.
 * init must run before start, because start writes metadata through both stores, and both are
 * created only on a Resin server. The nested Admin MXBean reads history back from the database by
 * name.
 */
package com.caucho.server.admin;

import com.caucho.cloud.network.NetworkClusterService;
import com.caucho.cloud.topology.CloudServer;
import com.caucho.config.ConfigException;
import com.caucho.config.types.Period;
import com.caucho.env.health.HealthService;
import com.caucho.env.meter.AbstractMeter;
import com.caucho.env.meter.MeterService;
import com.caucho.env.service.AbstractResinService;
import com.caucho.env.service.ResinSystem;
import com.caucho.env.service.RootDirectoryService;
import com.caucho.jmx.Jmx;
import com.caucho.lifecycle.Lifecycle;
import com.caucho.management.server.AbstractManagedObject;
import com.caucho.management.server.StatServiceMXBean;
import com.caucho.management.server.StatServiceValue;
import com.caucho.server.cluster.ProServer;
import com.caucho.server.cluster.Server;
import com.caucho.server.resin.ProResin;
import com.caucho.server.resin.Resin;
import com.caucho.server.util.CauchoSystem;
import com.caucho.util.Alarm;
import com.caucho.util.AlarmListener;
import com.caucho.util.Crc64;
import com.caucho.vfs.Path;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Resin statistics service.  Periodically samples the registered meters
 * and stores the values in the statistics database.
 */
public class StatServiceImpl
  extends AbstractResinService
  implements AlarmListener
{
  public static final int START_PRIORITY = 50;

  private static Logger log =
    Logger.getLogger(StatServiceImpl.class.getName());

  /**
   * Lets start and stop each run their body once; handleAlarm reschedules only while this
   * lifecycle is active.
   */
  private Lifecycle _lifecycle = new Lifecycle();
 
  /**
   * Milliseconds between samples, one minute by default; handleAlarm also uses it to align alarm
   * times.
   */
  private long _samplePeriod = 60000L;

  /**
   * Captured at construction; when null, _admin and _mbeanServer stay null and handleAlarm never
   * samples.
   */
  private final Server _server;

  /**
   * Created in init only on a Resin server and nulled in destroy; the write path checks for null
   * before use.
   */
  private StatDatabase _statDatabase;
  
  private Admin _admin;

  /**
   * Receives the same metadata and sample rows as the database; same lifecycle as _statDatabase.
   */
  private ClusterStatService _statService;

  /**
   * Snapshot array of registered samples, starting empty; addSample swaps in a new array so
   * sampleData can iterate one snapshot without locking.
   */
  private final AtomicReference<Sample[]> _sampleRef
    = new AtomicReference<Sample[]>(new Sample[0]);
  
  /**
   * Ids parallel to the snapshot in _sampleRef; null marks it stale so sampleData rebuilds it.
   */
  private final AtomicReference<long []> _sampleIdRef
    = new AtomicReference<long []>();

  private Alarm _alarm;

  private double _cpuLoadLogInfoThreshold = 90;
  private double _cpuLoadLogWarningThreshold = 99;
  
  private double _cpuLoadThreadDumpThreshold = 99;
  
  private double _unixLoadAvgExitThreshold = 100;

  /**
   * Default of 15 * 60 * 1000 = 900000 ms, fifteen minutes.
   */
  private long _threadDumpInterval = 15L * 60 * 1000L;
  private long _lastThreadDump;

  private JniCpuStat _jniCpuStat;
  /**
   * The aggregate CPU active probe (index 0) created in start; getCpuLoad prefers it when present.
   */
  private AbstractMeter _jniCpuMeter;
  
  private JniNetStat _jniNetStat;
  
  private JniVmStat _jniVmStat;

  private MBeanServer _mbeanServer;
  
  /**
   * Items gathered from configuration by addStatItem and walked again in start.
   */
  private ArrayList<StatItem> _statList = new ArrayList<StatItem>();

  /**
   * Gates init, start and sample, so a non-Resin server records nothing.
   */
  private boolean _isResinServer;
  
  /**
   * Creates the service.
   */
  public StatServiceImpl()
  {
    // Registers this object as the listener, so a fired alarm calls handleAlarm.
    _alarm = new Alarm(this);
    
    _server = Server.getCurrent();
    
    if (_server != null) {
      _isResinServer = _server.isResinServer();
      
      _admin = new Admin();
      _mbeanServer = Jmx.getGlobalMBeanServer();
    }

    // Each native probe is created in its own try block, so any Throwable leaves only that field
    // null and start skips its meters; a VM stat failure is logged only at FINE.
    try {
      _jniCpuStat = JniCpuStat.create();
    } catch (Throwable e) {
      log.log(Level.WARNING, e.toString(), e);
    }
    
    try {
      _jniNetStat = JniNetStat.create();
    } catch (Throwable e) {
      log.log(Level.WARNING, e.toString(), e);
    }
    
    try {
      _jniVmStat = JniVmStat.create();
    } catch (Throwable e) {
      log.log(Level.FINE, e.toString(), e);
    }

    // Adds this service to the current ResinSystem as part of construction.
    ResinSystem.getCurrent().addService(this);
  }

  /**
   * Sets the cpu load info threshold.
   *
   * @param threshold cpu load info threshold
   */
  public void setCpuLoadLogInfoThreshold(double threshold)
  {
    _cpuLoadLogInfoThreshold = threshold;
  }

  /**
   * Sets the cpu load warning threshold.
   *
   * @param threshold cpu load warning threshold
   */
  public void setCpuLoadLogWarningThreshold(double threshold)
  {
    _cpuLoadLogWarningThreshold = threshold;
  }
  
  /**
   * Sets the cpu load thread dump threshold.
   */
  public void setCpuLoadThreadDumpThreshold(double threshold)
  {
    _cpuLoadThreadDumpThreshold = threshold;
  }
  
  /**
   * Sets the unix load average exit threshold.
   */
  public void setUnixLoadAvgExitThreshold(double threshold)
  {
    _unixLoadAvgExitThreshold = threshold;
  }

  /**
   * Sets the unix load average exit threshold.
   */
  public void setCpuLoadExitThreshold(double threshold)
  {
    // Same setting as setUnixLoadAvgExitThreshold under a second name.
    setUnixLoadAvgExitThreshold(threshold);
  }
  
  /**
   * Sets the interval between stats.
   */
  public void setSamplePeriod(Period period)
  {
    // Stores the Period as milliseconds.
    _samplePeriod = period.getPeriod();
  }
  
  /**
   * Returns the sample period.
   */
  public long getSamplePeriod()
  {
    return _samplePeriod;
  }
  
  /**
   * Sets the interval between thread dumps.
   */
  public void setThreadDumpInterval(Period period)
  {
    _threadDumpInterval = period.getPeriod();
  }
  
  /**
   * Keeps the item for start; its name was already checked as a JMX ObjectName in
   * StatItem.setName.
   */
  public void addStatItem(StatItem item)
  {
    String name = item.getName();
    String attr = item.getAttr();
    
    String desc = item.getDescription();
    if (desc == null)
      desc = attr;

    _statList.add(item);
  }

  @PostConstruct
  public void init()
  {
    // Non-Resin servers return here, leaving both stores null.
    if (! _isResinServer)
      return;
    
    ProServer server = ProServer.getCurrent();
    Path dataDirectory = RootDirectoryService.getCurrentDataDirectory();

    _statDatabase = new StatDatabase(dataDirectory);
    
    _statService = new ClusterStatService(server, this);
  }

  @PreDestroy
  public void destroy()
  {
    // Clearing both makes later writes skip the database and the cluster, since the write path
    // checks each for null.
    _statDatabase = null;
    _statService = null;
  }

  public int getStartPriority()
  {
    return START_PRIORITY;
  }

  /**
   * Starts the alarm.
   */
  public void start()
  {
    // toActive fails on a second call, so the body runs once; a non-Resin server still changes
    // lifecycle state but registers nothing.
    if (! _lifecycle.toActive() || ! _isResinServer)
      return;

    // Only a ProResin has a probe manager to point at this service.
    if (Resin.getCurrent() instanceof ProResin) {
      ProResin resin = (ProResin) Resin.getCurrent();
      
      StatProbeManager manager = resin.getStatProbeManager();
      
      if (manager != null)
        manager.setService(this);
    }
    
    NetworkClusterService clusterService
      = NetworkClusterService.getCurrent();
    CloudServer selfServer = clusterService.getSelfServer();
    // Server index used as a two-digit prefix; index 3 gives "03|Resin|Uptime|Start", keeping
    // servers' ids distinct.
    int index = selfServer.getIndex();

    long now = Alarm.getExactTime();

    String startName = String.format("%02d|Resin|Uptime|Start", index);
    
    // The start marker has no probe and never enters _sampleRef; its metadata and one value equal
    // to the start time are written directly, and getStartTimes rebuilds the same name to find
    // them.
    Sample startSample = new Sample(startName, null);
    addSampleMetadata(startSample.getId(), startSample.getName());
    
    addSample(now, startSample.getId(), now);

    // A malformed object name in any of these calls raises ConfigException out of start.
    addJmxMeter("Resin|Uptime|Uptime",
                "resin:type=Server",
                "Uptime");
    
    addJmxMeter("OS|CPU|Unix Load Avg",
                "resin:type=Server",
                "CpuLoadAvg");

    addJmxMeter("OS|Memory|Physical Memory Free",
                "java.lang:type=OperatingSystem",
                "FreePhysicalMemorySize");

    addJmxMeter("OS|Memory|Swap Free",
                "java.lang:type=OperatingSystem",
                "FreeSwapSpaceSize");

    addJmxMeter("OS|Process|File Descriptor Count",
                "java.lang:type=OperatingSystem",
                "OpenFileDescriptorCount");

    addJmxMeter("JVM|Memory|Heap Memory Used",
                "resin:type=Server",
                "RuntimeMemory");

    addJmxMeter("JVM|Memory|Heap Memory Free",
                "resin:type=Server",
                "RuntimeMemoryFree");

    addJmxMeter("JVM|Memory|PermGen Memory Used",
                "resin:type=Memory",
                "PermGenUsed");

    addJmxMeter("JVM|Memory|PermGen Memory Free",
                "resin:type=Memory",
                "PermGenFree");

    addJmxMeter("JVM|Memory|Tenured Memory Used",
                "resin:type=Memory",
                "TenuredUsed");

    addJmxMeter("JVM|Memory|Tenured Memory Free",
                "resin:type=Memory",
                "TenuredFree");

    addJmxMeter("JVM|Memory|Loaded Classes",
                "java.lang:type=ClassLoading",
                "LoadedClassCount");

    // One delta meter per garbage collector, named by its "name" key property; errors here are
    // caught, so these meters and the compilation meter are optional.
    try {
      for (Object objName : queryNames("java.lang:type=GarbageCollector,*")) {
        ObjectName name = (ObjectName) objName;
      
        addJmxDeltaMeter("JVM|Memory|GC Time|"
                         + name.getKeyProperty("name"),
                         name.toString(),
                         "CollectionTime");
      }

      addJmxDeltaMeter("JVM|Compilation|Compilation Time",
                       "java.lang:type=Compilation",
                       "TotalCompilationTime");
    } catch (Exception e) {
      e.printStackTrace();
      
      log.log(Level.FINE, e.toString(), e);
    }

    addJmxMeter("JVM|Thread|JVM Thread Count",
                "java.lang:type=Threading",
                "ThreadCount");

    addJmxMeter("Resin|Thread|Thread Count",
                "resin:type=ThreadPool",
                "ThreadCount");

    addJmxMeter("Resin|Thread|Thread Active Count",
                "resin:type=ThreadPool",
                "ThreadActiveCount");
        
    addJmxMeter("Resin|Thread|Thread Idle Count",
                "resin:type=ThreadPool",
                "ThreadIdleCount");
        
    addJmxMeter("Resin|Thread|Thread Starting Count",
                "resin:type=ThreadPool",
                "ThreadStartingCount");
        
    addJmxMeter("Resin|Thread|Thread Wait Count",
                "resin:type=ThreadPool",
                "ThreadWaitCount");
        
    addJmxMeter("Resin|Thread|Thread Task Queue",
                "resin:type=ThreadPool",
                "ThreadTaskQueueSize");
        
    addJmxMeter("Resin|Thread|Thread Priority Queue",
                "resin:type=ThreadPool",
                "ThreadPriorityQueueSize");
        
    addJmxDeltaMeter("Resin|Thread|Thread Create Count",
                     "resin:type=ThreadPool",
                     "ThreadCreateCountTotal");
        
    addJmxDeltaMeter("Resin|Thread|Thread Overflow Count",
                     "resin:type=ThreadPool",
                     "ThreadOverflowCountTotal");
        
    addJmxDeltaMeter("Resin|Cache|Block Read Count",
                     "resin:type=BlockManager",
                     "BlockReadCountTotal");
        
    addJmxDeltaMeter("Resin|Cache|Block Write Count",
                     "resin:type=BlockManager",
                     "BlockWriteCountTotal");

    addJmxDeltaMeter("Resin|Cache|Block Miss Count",
                     "resin:type=BlockManager",
                     "MissCountTotal");

    if (_jniCpuStat != null) {
      AbstractMeter probe;
      
      // Highest CPU index; the loop covers 0 through max inclusive, where 0 is the aggregate and i
      // names "cpu-(i-1)".
      int max = _jniCpuStat.getCpuMax();

      ArrayList<AbstractMeter> cpuMeters = new ArrayList<AbstractMeter>();
      
      for (int i = 0; i <= max; i++) {
	double scale = 100;

	// The aggregate scale is 100 per CPU, so max 4 gives 400; it falls back to 100 when max is 0,
	// and per-CPU probes use 100.
	if (i == 0) {
	  scale = (100 * max);
	  if (scale == 0)
	    scale = 100;
	}
	
        String name;

	if (i == 0)
	  name = "OS|CPU|CPU Active";
	else
	  name = "OS|CPU|CPU Active|cpu-" + (i - 1);
	
        probe = _jniCpuStat.createActiveProbe(name, i, scale);
	
	// Keeps the aggregate active probe for getCpuLoad.
	if (i == 0)
	  _jniCpuMeter = probe;
	
        addMeter(probe);
	
	// Only active probes go to the health check, the aggregate first.
	cpuMeters.add(probe);

	if (i == 0)
	  name = "OS|CPU|CPU User";
	else
	  name = "OS|CPU|CPU User|cpu-" + (i - 1);
	
        addMeter(_jniCpuStat.createUserProbe(name, i, scale));

	if (i == 0)
	  name = "OS|CPU|CPU System";
	else
	  name = "OS|CPU|CPU System|cpu-" + (i - 1);
	
        addMeter(_jniCpuStat.createSystemProbe(name, i, scale));
      }

      String name = "OS|CPU|Context Switch Count";
      addMeter(_jniCpuStat.createContextSwitchProbe(name));

      HealthService healthService = HealthService.getCurrent();
      
      // The health check is added only when a HealthService is current.
      if (healthService != null)
	healthService.addHealthCheck(new CpuHealthCheck(cpuMeters));
    }
    
    // Each TCP state meter passes the numeric type paired with its name to the native probe.
    if (_jniNetStat != null) {
      String name;
      int type;
	
      name = "OS|Network|tcp-established";
      type = 1;
      addMeter(_jniNetStat.createActiveProbe(name, type));

      name = "OS|Network|tcp-syn-sent";
      type = 2;
      addMeter(_jniNetStat.createActiveProbe(name, type));

      name = "OS|Network|tcp-syn-recv";
      type = 3;
      addMeter(_jniNetStat.createActiveProbe(name, type));

      name = "OS|Network|tcp-fin-wait1";
      type = 4;
      addMeter(_jniNetStat.createActiveProbe(name, type));

      name = "OS|Network|tcp-fin-wait2";
      type = 5;
      addMeter(_jniNetStat.createActiveProbe(name, type));

      name = "OS|Network|tcp-time-wait";
      type = 6;
      addMeter(_jniNetStat.createActiveProbe(name, type));

      name = "OS|Network|tcp-close";
      type = 7;
      addMeter(_jniNetStat.createActiveProbe(name, type));

      name = "OS|Network|tcp-close-wait";
      type = 8;
      addMeter(_jniNetStat.createActiveProbe(name, type));

      name = "OS|Network|tcp-last-ack";
      type = 9;
      addMeter(_jniNetStat.createActiveProbe(name, type));

      name = "OS|Network|tcp-listen";
      type = 10;
      addMeter(_jniNetStat.createActiveProbe(name, type));
    }
    
    // Process size meters use types 0 and 1 of the native VM stat.
    if (_jniVmStat != null) {
      String name;
      int type;
	
      name = "OS|Process|vm-size";
      type = 0;
      addMeter(_jniVmStat.createActiveMeter(name, type));

      name = "OS|Process|vm-rss";
      type = 1;
      addMeter(_jniVmStat.createActiveMeter(name, type));
    }

    for (StatItem item : _statList) {
      String name = item.getName();
      String attr = item.getAttr();
      
      String desc = item.getDescription();
      if (desc == null)
	desc = attr;
    }

    // Every probe is read once, but isSample is false, so all stored values are 0; the first alarm
    // then fires one period later.
    now = Alarm.getCurrentTime();
    sampleData(now, false);
    
    _alarm.queue(_samplePeriod);
  }
  
  /**
   * Requires _mbeanServer, which is set only when a server existed at construction; any failure
   * becomes a ConfigException.
   */
  public Set queryNames(String objectName)
  {
    try {
      ObjectName objName = new ObjectName(objectName);

      return _mbeanServer.queryNames(objName, null);
    } catch (Exception e) {
      throw ConfigException.create(e);
    }
  }

  public void addJmxMeter(String name,
                          String objectName, String attribute)
  {
    try {
      ObjectName objName = new ObjectName(objectName);

      addMeter(new JmxStatAttribute(name,
                                    _mbeanServer,
                                    objName,
                                    attribute));
    } catch (Exception e) {
      throw ConfigException.create(e);
    }
  }

  /**
   * Registers through MeterService instead of this service's sample list.
   */
  public void addJmx(JmxItem item)
  {
    MeterService.createJmx(item.getName(),
                           item.getObjectName(),
                           item.getAttribute());
  }

  /**
   * Delta counterpart of addJmx, also through MeterService.
   */
  public void addJmxDelta(JmxItem item)
  {
    MeterService.createJmxDelta(item.getName(),
                                item.getObjectName(),
                                item.getAttribute());
  }

  /**
   * Builds a JmxDeltaStatMeter for the attribute and adds it as a sample; a bad object name
   * becomes a ConfigException.
   */
  public void addJmxDeltaMeter(String name,
                               String objectName, String attribute)
  {
    try {
      ObjectName objName = new ObjectName(objectName);

      addMeter(new JmxDeltaStatMeter(name,
                                     _mbeanServer,
                                     objName,
                                     attribute));
    } catch (Exception e) {
      throw ConfigException.create(e);
    }
  }

  /**
   * Same as addJmxMeter but wraps the attribute in JmxPercentStatAttribute.
   */
  public void addJmxPercentMeter(String name,
                                 String objectName,
                                 String attribute)
  {
    try {
      ObjectName objName = new ObjectName(objectName);

      addMeter(new JmxPercentStatAttribute(name,
                                           _mbeanServer,
                                           objName,
                                           attribute));
    } catch (Exception e) {
      throw ConfigException.create(e);
    }
  }

  public void addMeter(AbstractMeter probe)
  {
    // Prefixes the server index, so "JVM|Thread|JVM Thread Count" on server 0 becomes
    // "00|JVM|Thread|JVM Thread Count".
    String name = String.format("%02d|%s",
                               _server.getSelfServer().getIndex(),
                               probe.getName());
    
    addSample(new Sample(name, probe));
  }

  public void addSample(Sample sample)
  {
    Sample[] samples = null;
    Sample[] newSamples = null;

    // Compare-and-set loop: it rebuilds the array from the current snapshot and retries if another
    // thread replaced it in the meantime.
    do {
      samples = _sampleRef.get();

      for (Sample oldSample : samples) {
        // A sample whose name hashes to an id already present is ignored, and no metadata is
        // written.
        if (oldSample.getId() == sample.getId())
          return;
      }

      newSamples = new Sample[samples.length + 1];

      System.arraycopy(samples, 0, newSamples, 0, samples.length);
      newSamples[samples.length] = sample;
    } while (! _sampleRef.compareAndSet(samples, newSamples));

    // Cleared after publishing, so the next sampleData rebuilds ids matching the longer array.
    _sampleIdRef.set(null);

    addSampleMetadata(sample.getId(), sample.getName());
  }

  /**
   * Writes name-to-id metadata to both stores; _statService must be non-null here.
   */
  void addSampleMetadata(long id, String name)
  {
    addSampleDatabaseMetadata(id, name);
    
    _statService.addSampleMetadata(id, name);
  }

  void addSampleDatabaseMetadata(long id, String name)
  {
    _statDatabase.addSampleMetadata(id, name);
  }

  /**
   * Looks the id up in the database; Admin treats 0 as an unknown name.
   */
  long getSampleId(String name)
  {
    return _statDatabase.getSampleId(name);
  }

  /**
   * When a Resin server completely exits, it does a final
   * sample of the meters.
   */
  @PreDestroy
  public void stop()
  {
    // toDestroy succeeds once, so a repeated stop does nothing; the final round passes false, so
    // probes are read but zeros are stored.
    if (! _lifecycle.toDestroy())
      return;

    long now = Alarm.getCurrentTime();
    sampleData(now, false);
  }

  /**
   * Executes the sampling event.
   */
  private void sample()
  {
    // Called from handleAlarm; non-Resin servers skip the round.
    if (! _isResinServer)
      return;
    
    long now = Alarm.getCurrentTime();
    sampleData(now, true);
  }
  
  void sampleData(long now, boolean isSample)
  {
    Sample []samples = _sampleRef.get();

    long []sampleIds = _sampleIdRef.get();

    // The cache is rebuilt when missing or when its length no longer matches the snapshot.
    if (sampleIds == null || samples.length != sampleIds.length) {
      sampleIds = new long[samples.length];
      for (int i = 0; i < samples.length; i++) {
        sampleIds[i] = samples[i].getId();
      }

      _sampleIdRef.set(sampleIds);
    }

    double []sampleData = new double[samples.length];

    for (int i = 0; i < samples.length; i++) {
      Alarm.getCurrentTime();
      double value = samples[i].sample();

      // With isSample false the slot keeps its default 0.0, though the probe was still read.
      if (isSample)
        sampleData[i] = value;
    }

    addSample(now, sampleIds, sampleData);
  }

  /**
   * Wraps a single id and value into one-element arrays for the array form.
   */
  void addSample(long now, long id, double data)
  {
    addSample(now, new long[] { id }, new double[] { data });
  }
  
  void addSample(long now, long []sampleIds, double []sampleData)
  {
    addSampleDatabase(now, sampleIds, sampleData);

    // Local copy so a concurrent destroy between the check and the call cannot cause a null
    // dereference.
    ClusterStatService statService = _statService;

    if (statService != null)
      statService.addSample(now, sampleIds, sampleData);
  }
  
  /**
   * Database failures are logged at FINER and swallowed, so addSample still forwards the same row
   * to the cluster service.
   */
  void addSampleDatabase(long now, long ids[], double[] data)
  {
    try {
      StatDatabase statDatabase = _statDatabase;
      
      if (statDatabase != null)
        statDatabase.addSampleData(now, ids, data);
    } catch (Exception e) {
      log.log(Level.FINER, e.toString(), e);
    }
  }

  /**
   * Returns the CPU load.
   */
  public double getCpuLoad()
  {
    // Prefers the aggregate native CPU meter's peek value; without it, uses the system load
    // average.
    if (_jniCpuMeter != null)
      return _jniCpuMeter.peek();
    else
      return CauchoSystem.getLoadAvg();
  }

  /**
   * Handles the alarm sampling event.
   */
  public void handleAlarm(Alarm alarm)
  {
    try {
      // Samples only while the server is active; the finally block reschedules even if sampling
      // throws.
      if (_server != null && _server.isActive()) {
        sample();
      }
    } finally {
      if (_lifecycle.isActive()) {
        long now = Alarm.getCurrentTime();
        
        // Aligns the next alarm to a multiple of the period: with 60000 and now 125000, next is
        // 185000 minus 5000, giving 180000.
        long next = now + _samplePeriod;
        next -= next % _samplePeriod;

        alarm.queueAt(next);
      }
    }
  }
  
  public String toString()
  {
    return getClass().getSimpleName() + "[]";
  }

  /**
   * Statistic Bean Service manages the admin of the statistics data
   */
  public class Admin extends AbstractManagedObject
                     implements StatServiceMXBean
  {
    /**
     * Registers the MXBean as soon as it is constructed.
     */
    Admin()
    {
      registerSelf();
    }

    /**
     * Gets the name of the statistic.
     */
    public String getName()
    {
      return null;
    }
    
    /**
     * Gets the type of the statistic.
     */
    public String getType()
    {
      return "StatService";
    }
    
    /**
     * Returns the period between samples in ms.
     */ 
    public long getSamplePeriod()
    {
      return _samplePeriod;
    }

    /** 
     * Get the values for the given time period.
     */
    public StatServiceValue []statisticsData(String name,
                                             long beginTime, long endTime,
                                             long step)
    {
      // Unknown names give id 0 and a null result.
      long id = getSampleId(name);

      if (id == 0)
        return null;

      // A negative end time is treated as open-ended and replaced by Long.MAX_VALUE / 2.
      if (endTime < 0)
        endTime = Long.MAX_VALUE / 2;

      ArrayList<StatServiceValue> valueList
        = _statDatabase.sampleData(id, beginTime, endTime, step);

      if (valueList == null)
        return null;

      StatServiceValue values[] = new StatServiceValue[valueList.size()];

      valueList.toArray(values);

      return values;
    }

    /**
     * Get the last value
     */
    public double getLastValue(String name)
    {
      long id = getSampleId(name);

      if (id == 0)
        return 0;

      long now = Alarm.getCurrentTime();
      // Looks back three periods (180000 ms at the default) and returns the last element of the
      // list, or 0 when nothing was found.
      long beginTime = now - _samplePeriod * 3;
      long endTime = Long.MAX_VALUE / 2;

      ArrayList<StatServiceValue> valueList
        = _statDatabase.sampleData(id, beginTime, endTime, 1);

      if (valueList == null || valueList.size() == 0)
        return 0;

      return valueList.get(valueList.size() - 1).getValue();
    }

    public String []statisticsNames()
    {
      return _statDatabase.getStatisticsNames();
    }

    public long []getStartTimes(int index, long startTime, long endTime)
    {
      // Rebuilds the start marker name, so its CRC matches the id written in start for that server
      // index.
      String name = String.format("%02d|Resin|Uptime|Start", index);

      Sample sample = new Sample(name, null);

      long id = sample.getId();

      ArrayList<StatServiceValue> valueList
        = _statDatabase.sampleData(id, startTime, endTime, 1);

      if (valueList == null || valueList.size() == 0)
        return new long[0];

      long[] values = new long[valueList.size()];
      for (int i = 0; i < valueList.size(); i++) {
        // Returns the time of each start row, not its value.
        values[i] = valueList.get(i).getTime();
      }

      return values;
    }
  }

  /**
   * Pairs a probe with its name; the id is the CRC-64 of the name, so equal names share an id and
   * database rows. sample() needs a non-null probe, so probe-less start markers must never enter
   * _sampleRef.
   */
  class Sample
  {
    private final long _id;
    private final String _name;
    private final AbstractMeter _probe;

    Sample(String name, AbstractMeter probe)
    {
      _id = Crc64.generate(name);

      _name = name;
      _probe = probe;
    }

    final long getId()
    {
      return _id;
    }

    final String getName()
    {
      return _name;
    }

    double sample() 
    {
      return _probe.sample();
    }

    public String toString()
    {
      return getClass().getSimpleName() + "[" + _name + "," + _probe + "]";
    }
  }
  
  /**
   * Configuration bean whose name, object name and attribute are passed to MeterService by addJmx
   * and addJmxDelta.
   */
  public static class JmxItem
  {
    private String _name;
    private String _objectName;
    private String _attribute;
    
    public void setName(String name)
    {
      _name = name;
    }
    
    public String getName()
    {
      return _name;
    }
    
    public void setObjectName(String objectName)
    {
      _objectName = objectName;
    }
    
    public String getObjectName()
    {
      return _objectName;
    }
    
    public void setAttribute(String attribute)
    {
      _attribute = attribute;
    }
    
    public String getAttribute()
    {
      return _attribute;
    }
  }

  /**
   * Configuration bean for an extra statistic, holding a JMX name, attribute and optional
   * description.
   */
  public static class StatItem
  {
    private String _name;
    private String _attr;
    
    private String _description;
    
    public void setName(String name)
      throws MalformedObjectNameException
    {
      // The name is stored before validation, so it stays set even when the ObjectName constructor
      // throws MalformedObjectNameException.
      _name = name;
      
      new ObjectName(name);
    }
    
    public String getName()
    {
      return _name;
    }
    
    public void setAttr(String attr)
    {
      _attr = attr;
    }
    
    public String getAttr()
    {
      return _attr;
    }
    
    public void setDescription(String description)
    {
      _description = description;
    }
    
    public String getDescription()
    {
      return _description;
    }
  }
}
