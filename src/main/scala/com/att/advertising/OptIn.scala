/*
 * Runs a Spark batch job that reads consent election history for a date window and splits it into
 * per-service opt-in sets by code. It then writes one text report to a file system path with
 * counts, demographics, region maps, overlaps and employee opt-ins. Control runs straight through
 * main in logged phases: each opt-in set is cached, joined with axciom demographics, and
 * summarised by helper functions into strings or counts. Those values are concatenated into the
 * report at the end. Arguments are read by position: app name, lower and upper date prefix, then
 * output path.
 */
package com.att.advertising

import org.apache.spark.sql.SparkSession
import org.apache.spark.storage.StorageLevel
import org.apache.spark.storage.StorageLevel.{ MEMORY_AND_DISK, MEMORY_AND_DISK_SER }
import org.apache.spark.sql.functions._
import org.apache.log4j.{ Level, LogManager }
import org.apache.hadoop.conf._
import org.apache.hadoop.fs._
import com.att.advertising.functions.DataPrep._
import com.att.advertising.functions.Overlaps._
import com.att.advertising.functions.Demographics._
import com.att.advertising.functions.EmployeeOptIn._

object OptIn {
  /**
   * A missing args(3) throws ArrayIndexOutOfBoundsException only in the final phase, after all the
   * Spark work has already run.
   */
  def main(args: Array[String]) {
    
    // Setting the root logger to INFO affects every logger that inherits from root, Spark's
    // included, not just the phase markers below.
    val log = LogManager.getRootLogger
    log.setLevel(Level.INFO)
    
    // Hive support lets sql() resolve database-qualified tables such as
    // cmp_gold.cust_consnt_elctn_hist.
    val spark = SparkSession
      .builder()
      .appName(args(0))
      .config("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
      .enableHiveSupport()
      .getOrCreate()
      
    val sc = spark.sparkContext

    import spark.sql
    import spark.implicits._

    log.info("[Phase 1] Started!")

    // Retrive and Persist CMP Data with Customer and service info for date range
    val cmpData =
      // The BETWEEN range is inclusive at both ends. The suffixes 22 and 21 are appended as text
      // to args(1) and args(2), so those arguments must be prefixes that form comparable data_dt
      // values, and they are spliced into the SQL unquoted.
      sql(s"""
       SELECT
         consnt_itm_cd as ci_id,
         srv_type_cd as cd_id,
         acct_nbr as acct_no,
         srv_nbr as service_no,
         consnt_elctn_cd as consent_election_id,
         srv_type_cd,
         consnt_elctn_dt_tm as consent_timestamp,
         data_dt
       FROM cmp_gold.cust_consnt_elctn_hist
       WHERE data_dt
       BETWEEN ${args(1)}22 and ${args(2)}21""")
    // Serialized caching keeps this base set compact, since five separate opt-in extractions read
    // it and would otherwise each rescan the source table.
    cmpData.persist(MEMORY_AND_DISK_SER)

    // Get Opt-in Data
    val uverseOptIns = getOptIns(cmpData, "91")
    // Each opt-in set is cached because it is counted, joined with demographics and overlapped
    // with other sets later; only the code string differs between these calls.
    uverseOptIns.persist(MEMORY_AND_DISK)
    val dtvOptIns = getOptIns(cmpData, "92")
    dtvOptIns.persist(MEMORY_AND_DISK)
    val wirelessOptIns = getOptIns(cmpData, "93")
    wirelessOptIns.persist(MEMORY_AND_DISK)
    // This uses the same code as the wireless set but a separate helper, and it is not cached
    // because its only use is the distinct count behind the Wireless Service No. line.
    val wirelessNumberOptIns = getOptInsWireless(cmpData, "93")
    val dtveOptIns = getOptIns(cmpData, "76") //DTVE
    dtveOptIns.persist(MEMORY_AND_DISK)

    // These distinct counts are the Total Accounts figures in the report, so duplicate rows count
    // once; the plain count() calls further down do not deduplicate.
    val uverseOptCnt =
      uverseOptIns.distinct().count()
    val dtvOptCount = dtvOptIns.distinct().count()
    val wirelessOptCnt =
      wirelessOptIns.distinct().count()
    val wirelessNumberCnt =
      wirelessNumberOptIns.distinct().count()
    val dtveOptInCnt = dtveOptIns.distinct().count()

    log.info("[Phase 2] Started!")
    
    // Pull Axciom demographics data
      val axciomData = axciom()(spark)

    // axciomData, cached just below, is read by four joins and three drop-count calls, and is
    // released once the region maps are built, before the employee step.
    log.info("[Phase 3] Started!")
    //Persist Demographics Data
    axciomData.persist(MEMORY_AND_DISK_SER)

    //Join Tables CMP & Axciom
    val uverseU = cmpAxciomJoin(uverseOptIns, axciomData, "U")

    val uverseD = cmpAxciomJoin(uverseOptIns, axciomData, "D")

    // unionAll matches columns by position and keeps duplicates, so the U and D joins need the
    // same column layout, and a row produced by both stays twice.
    val uverseAx = uverseU.unionAll(uverseD)
    uverseAx.persist(MEMORY_AND_DISK_SER)

    val dtvAx = cmpAxciomJoin(dtvOptIns, axciomData, "S")
    dtvAx.persist(MEMORY_AND_DISK_SER)

    val wirelessAx = cmpAxciomJoin(wirelessOptIns, axciomData, "W")
    wirelessAx.persist(MEMORY_AND_DISK_SER)

    //# Optin Count
    val uverseOptCount = uverseOptIns.count()

    //# Accounts Dropped and Joined
    val (uverseNotJoined1, uverseJoined1) =
      // Each drop helper returns a pair destructured as (not joined, joined); swapping the order
      // would swap the two lines in the join report.
      uverseAxciomDrops(uverseOptIns, axciomData)

    val dtvOptAcctCount = dtvOptIns.count()

    val (dtvNotJoined1, dtvJoined1) =
      wirelessDtvAxciomDrops(dtvOptIns, axciomData, "S")

    val wirelessOptAccCount =
      wirelessOptIns.count()

    val (wirelessNotJoined1, wirelessJoined1) =
      wirelessDtvAxciomDrops(wirelessOptIns, axciomData, "W")

    val uverseJoinReport =
      "Accounts joined: " + uverseJoined1 + "\n" +
        "Accounts unable to join: " + uverseNotJoined1 + "\n"

    val dtvJoinReport =
      "Accounts joined: " + dtvJoined1 + "\n" +
        "Accounts unable to join: " + dtvNotJoined1 + "\n"

    val wirelessJoinReport =
      "Accounts joined: " + wirelessJoined1 + "\n" +
        "Accounts unable to join: " + wirelessNotJoined1 + "\n"

    log.info("[Phase 3] Retrieving Demographics")
    
    //Returns demographcis
    val uverseStringReport = demo(uverseAx)
    val dtvStringReport = demo(dtvAx)
    val wirelessStringReport = demo(wirelessAx)
    
    log.info("[Phase 3] Region Mapping")
    
    // Returns a String with the region mapping
    val uverseRegions = uverseRegionMap(uverseAx)(spark)
    // Only the wireless mapping also takes the SparkContext.
    val dtvRegions = dtvRegionMap(dtvAx)(spark)
    val wirelessRegions = wirelessRegionMap(wirelessAx, sc)(spark)

    axciomData.unpersist()

    //Employee Section
    log.info("[Phase 3] Retriving Employee Opt-ins")
    val employeeReport = employeeOptIns(uverseAx, dtvAx, wirelessAx, sc)(spark)
    log.info("[Phase 3] Employee Opt-in Process Finished")

    log.info("[Phase 4] Overlaps")
    //4A Uverse Overlaps
    log.info("[Phase 4a] Uverse TV vs BroadBand")
    // The pair comes back as TV count then broadband count and goes unchanged into the Other
    // Counts section.
    val (uverseTvAccts1, uverseBroadBandAccts1) =
      uverseTVvsBroadBand(uverseAx)(spark)

    log.info("[Phase 5b]")
    // Latest universal bridge snapshot
    val uniBridgeData = sql(s"""
     SELECT
       blng_acct_nbr,
       uverse_account_num,
       dtv_ban,
       dt_mm
     FROM msubprf_gold.universal_bridge
     WHERE dt_mm in
      (SELECT
          max(distinct dt_mm)
       FROM msubprf_gold.universal_bridge)""")

    // uniBridgeData keeps only rows whose dt_mm equals the table's largest value. na.drop() then
    // removes any row with a null in any column, so a bridge row lacking one account number drops
    // out of both overlaps.
    val uniBridgeBans = uniBridgeData.na.drop()
    uniBridgeBans.persist(StorageLevel.DISK_ONLY)

    //4B Overlaps

    //# DTVE Wireless Overlap
    log.info("[Phase 4b-1] DTVE Wireless Overlap")
    // This overlap uses a plain count(), while the three-way overlap below is deduplicated with
    // distinct() first.
    val wireless_dtve_overlap =
      wirelessDtveOverlap(dtveOptIns, wirelessOptIns, uniBridgeBans)
    val wirelessDtveOverlapCnt = wireless_dtve_overlap.count()

    //# DTV Wireless Uverse Overlap
    log.info("[Phase 4b-2] DTV Wireless Uverse Overlap")
    val allOverlap = dtvWirelessBroadBandOverlap(dtvOptIns, uverseOptIns, wirelessOptIns, uniBridgeBans)

    val allOverlapCnt = allOverlap.distinct().count()

    //5.Satellite Customers Connected versus Not-connected

    log.info("[Phase 5] Fully Connected VS Not Connected ")
    val amsActiveData = connectionStatus()(spark)
    // Pull records counted as connected
    val fullyConnectedData = amsActiveData
      .filter(col("actv_box_cnt") >= 1)
    // The inner join keeps only opted-in DTV accounts present in the activity data, and distinct()
    // dedupes whole joined rows, not account numbers.
    val dtvCmpFullyConnected = fullyConnectedData.join(dtvOptIns,
      fullyConnectedData("cust_acct_num") === dtvOptIns("acct_no"),
      "inner")
    val cnt_dtv_fullConn = dtvCmpFullyConnected.distinct().count()

    // A null box count lands here, while a negative count falls in neither group, so the two
    // totals need not cover every account in the activity data.
    val notFullyConnectedData = amsActiveData.filter(col("actv_box_cnt") === 0 || col("actv_box_cnt").isNull)
    val dtvCmpNotFullyConnected = notFullyConnectedData.join(dtvOptIns,
      notFullyConnectedData("cust_acct_num") === dtvOptIns("acct_no"),
      "inner")
    val cnt_dtv_notFullConn = dtvCmpNotFullyConnected.distinct().count()

    log.info("[Phase 5] Finished ")

    // 6. Write Text File

    log.info("[Phase 6] Final Step: Generate Text File  ")
    val path = new Path(args(3))
    val conf = new Configuration(spark.sparkContext.hadoopConfiguration)
    // Sets a 16777216-byte (16 MiB) block size for the report file. It is applied to a copy so the
    // shared Spark Hadoop configuration is unchanged. A file system of its own takes the copy and can
    // be closed without closing the cached one that Spark shares.
    conf.setInt("dfs.blocksize", 16777216)
    val fs = FileSystem.newInstance(path.toUri, conf)
    // The recursive delete removes an existing file or a whole directory at the path before the
    // new file is created.
    if (fs.exists(path)) {
      fs.delete(path, true)
    }
    val out = new java.io.BufferedOutputStream(fs.create(path))
    // Sections run Uverse, DTV, Wireless, Other Counts, then the employee report, and each count
    // shown was computed earlier by a Spark action.
    val txt =
      "Uverse\n" +
        "--------------------------------------------------\n" +
        "--------------------------------------------------\n" +
        "Total Accounts (CMP): " + uverseOptCnt + "\n" +
        uverseJoinReport + "\n" + "\n" +
        "Demographics" + "\n" + uverseStringReport + "\n" + uverseRegions + "\n" +
        "DTV" + "\n" + "--------------------------------------------------" + "\n" +
        "--------------------------------------------------" + "\n" +
        "Total Accounts (CMP): " + dtvOptCount + "\n" +
        dtvJoinReport + "\n" + "\n" +
        "Demographics" + "\n" + dtvStringReport + "\n" + "\n" + dtvRegions + "\n" + "\n" +
        "Wireless" + "\n" + "--------------------------------------------------" + "\n" +
        "--------------------------------------------------" + "\n" +
        "Total Accounts (CMP): " + wirelessOptCnt + "\n" +
        "Wireless Service No.: " + wirelessNumberCnt + "\n" +
        "\n" + wirelessJoinReport + "\n" + "\n" +
        "Demographics" + "\n" + wirelessStringReport + "\n" + wirelessRegions + "\n" + "\n" +
        "Other Counts" + "\n" + "--------------------------------------------------" + "\n" +
        "No. of DTV accounts (Connected): " + cnt_dtv_fullConn + "\n" +
        "No. of DTV accounts (Standalone): " + cnt_dtv_notFullConn + "\n" +
        "No. of U-verse TV accounts: " + uverseTvAccts1 + "\n" +
        "No. of Broadband accounts: " + uverseBroadBandAccts1 + "\n" +
        "\n" + "No. of customers who have all 3: Mobility, TV and Broadband: " +
        allOverlapCnt + "\n" +
        "No. of customers who have opted in to DTV E: " + dtveOptInCnt + "\n" + "\n" +
        "No. of Customers with Mobility and DTV E: " + wirelessDtveOverlapCnt + "\n" + "\n" +
        "\n" + employeeReport

    // The whole report is held in memory and written as UTF-8 in one call; closing the buffered
    // stream also closes the stream from fs.create.
    out.write(txt.getBytes("UTF-8"))
    out.flush()
    out.close()
    // The file system is closed after the stream so the file is complete first, and the Spark
    // context is stopped only after that.
    fs.close()

    log.info("[Phase 6] Job finished. Text file generated ")

    //stop spark Context
    sc.stop()

  }
}
