package com.att.advertising.functions

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions._

/**
  * Object used to produce overlaps that are independent of Campaign/Execution switch
  */
object Overlaps {

  /**
    * wirelessDtveOverlap joins wireless and dtve to the unibridge map to get the overlapping data between subscribers
    *
    * @param dtve_opt_ins [[DataFrame]] used to join with unibridge to get overlapping data.
    * @param wireless_opt_ins [[DataFrame]] used to join with unibridge to get overlapping data.
    * @param uniBridgeBans [[DataFrame]] data table containing BANS that allow row to row Unibridge Map
    * @return [[DataFrame]] of distinct dtv bans that overlap with wireless
    *
    * @example wirelessDtveOverlap(cmpDtvOpt, cmpWirelessOpt, unibridge)
    */
  def wirelessDtveOverlap(dtve_opt_ins : DataFrame, wireless_opt_ins : DataFrame, uniBridgeBans : DataFrame) : DataFrame = {
      // Only unibridge rows whose dtv_ban has a DTV opt-in survive.
      val uniBridgeDTVeJoin = uniBridgeBans.join(dtve_opt_ins, uniBridgeBans("dtv_ban") === dtve_opt_ins("acct_no"),"inner") // join to get overlaps
      // Dropping the DTV opt-in columns keeps a second acct_no from colliding with the wireless
      // acct_no in the next join.
      val uniBridgeDTVeData = uniBridgeDTVeJoin.select("blng_acct_nbr","dtv_ban") // select columns of interest
      val uniBridgeWirelessJoin = uniBridgeDTVeData.join(wireless_opt_ins, uniBridgeDTVeData("blng_acct_nbr")
        === wireless_opt_ins("acct_no"),"inner") // find wireless and DTVe overlaps by joining previous table with wireless table
      // One row per DTV account even when it links to several wireless accounts, e.g. one dtv_ban
      // with two wireless matches gives one row.
      val overlapDtvBans = uniBridgeWirelessJoin.select("dtv_ban").distinct() // get distinct dtv bans that contain overlaps
      return overlapDtvBans
  }

  /**
    * dtvWirelessBroadBandOverlap joins uverse, dtv, and wireless data with the unibridge map to identify users
    * who are customers for all three across the 3 resources
    *
    * @param dtv_opt_ins [[DataFrame]] data used to join with unibridge to get overlaps in users
    * @param uverse_opt_ins [[DataFrame]] data used to join with unibridge to get overlaps in users
    * @param wireless_opt_ins [[DataFrame]] data used to join with unibridge to get overlaps in users
    * @param uniBridgeBans [[DataFrame]] data table containing BANS that allow row to row Unibridge Map
    * @return [[DataFrame]] is returned to be used to quantifying overlaps in users across 3 resources
    *
    * @example dtvWirelessBroadBandOverlap(cmpDtvOpt, cmpUverseOpt, cmpWirelessOpt, unibridge)
    */
  def dtvWirelessBroadBandOverlap(dtv_opt_ins : DataFrame, uverse_opt_ins : DataFrame,
                                  wireless_opt_ins : DataFrame, uniBridgeBans : DataFrame) : DataFrame = {
    // join dtv to uniBridge
    val uniBridgeDTV = uniBridgeBans.join(dtv_opt_ins, uniBridgeBans("dtv_ban")
      === dtv_opt_ins("acct_no"),"inner").drop("acct_no")
    // A match requires a uverse opt-in on the unibridge uverse_account_num; the DTV acct_no was
    // dropped above so only the uverse acct_no remains.
    val uniBridgeUverseDTV = uverse_opt_ins.join(uniBridgeDTV, uverse_opt_ins("acct_no")
      === uniBridgeDTV("uverse_account_num"),"inner")
    val uniBridgeUverseDTVWireless = wireless_opt_ins.join(uniBridgeUverseDTV, wireless_opt_ins("acct_no")
    === uniBridgeUverseDTV("blng_acct_nbr"),"inner")
    // distinct collapses only rows equal in every column, so fan-out from several linked accounts
    // still gives separate rows.
    val allOverlap = uniBridgeUverseDTVWireless.distinct()
    return allOverlap
  }

  /**
    * connectionStatus helps to identify active users currently.
    * @param spark [[SparkSession]] used to run SQL STATEMENTS
    * @return [[DataFrame]] used to later join with DVR & Viewership data
    *
    * @example connectionStatus()
    */
  def connectionStatus()(implicit spark: SparkSession) : DataFrame = {

    import spark.sqlContext.implicits._

    // latest partition for ddwp table
    val data_dt_latestPartitionForDDWP = spark.sql(
      """
         SELECT
            max(distinct data_dt)
         FROM sn_dtvgotomkt_gold.ddwp_v_perf_mgmt_mth_sum""").rdd.take(1).mkString("").replaceAll("[\\[\\]]", "")

    // dtv active box counts query
    val ddwpTable = spark.sql(s"""
          SELECT
              cust_acct_key, CAST(HD_DVR_BOX_CNT +
                                     HD_BOX_CNT +
                                     DVR_BOX_CNT +
                                     STD_BOX_CNT +
                                     UNK_BOX_CNT AS BIGINT)
                                 AS actv_box_cnt
          FROM sn_dtvgotomkt_gold.ddwp_v_perf_mgmt_mth_sum
          WHERE data_dt=${data_dt_latestPartitionForDDWP}""")

    // latest partition for vwrship table
    val vw_date_latestPartitionForVWRSHP = spark.sql(
      """
          SELECT
            max(distinct vw_date)
          FROM ams_gold.VWRSHP_CUST_ACRD_CHNL_DLY_AGG""").rdd.take(1).mkString("").replaceAll("[\\[\\]]", "")

    // dtv box counts query
    val vwrshipCustTable =  spark.sql(s"""
          SELECT
            cust_acct_key,
            count(distinct(acrd_id)) as ams_box_cnt
          FROM ams_gold.VWRSHP_CUST_ACRD_CHNL_DLY_AGG
          WHERE vw_date=${vw_date_latestPartitionForVWRSHP}
          GROUP BY cust_acct_key""")

    // Same latest vw_date as the box count query; the table holds many rows per account, so these
    // pairs repeat.
    val custAcctNumVwrshipTable = spark.sql(s"""
          SELECT
            cust_acct_key,
            cust_acct_num
          FROM ams_gold.VWRSHP_CUST_ACRD_CHNL_DLY_AGG
          WHERE vw_date=${vw_date_latestPartitionForVWRSHP}""")

    // distinct collapses the repeated key and number pairs; keys with no row in the latest
    // partition are dropped.
    val vwrshipCustAcctNum = vwrshipCustTable.join(custAcctNumVwrshipTable, Seq("cust_acct_key"), "inner").distinct()

    // Only accounts present in both latest partitions are kept; actv_box_cnt is null when any of
    // the summed box counts is null.
    val amsActiveData = ddwpTable.join(vwrshipCustAcctNum, Seq("cust_acct_key"), "inner").distinct()

    return amsActiveData
  }

  /**
    * uverseTVvsBroadBand identifies the mix of services across uverse; i.e. how many customers are marked as uvrese, but do not
    * have a TV subscription.
    *
    * @param uverseAx [[DataFrame]] data table unique to Campaign/Execution ID that gives Uverse TV market
    * @param spark [[SparkSession]] used to run SQL statements
    * @return [[Long]] [[Long]] used in campaignCounts to represent tv and BB market for demographics
    */
  def uverseTVvsBroadBand(uverseAx : DataFrame) (implicit spark: SparkSession) : (Long, Long) = {
    import spark.sqlContext.implicits._
    // The Row prints as "[v]", so stripping brackets leaves v; an empty table gives max null and
    // the string "null", which matches no data_dt.
    val uverseInfoPartition = spark.sql("select max(distinct data_dt) from bvp_stg_prod_mirror.uverse_customer_info_daily").rdd.take(1).mkString("").replaceAll("[\\[\\]]", "")
    println(" [root] Latest partition 'data_dt' for Dbvp_stg_prod_mirror.uverse_customer_info_daily is =>" + uverseInfoPartition)
    // The partition value is concatenated into the SQL unquoted.
    val dds_uverse_info = spark.sql("select ban,data_dt" +
      " from bvp_stg_prod_mirror.uverse_customer_info_daily where data_dt="+uverseInfoPartition).distinct()

    //Get join of uverseAxciom with subscriberDDSView to keep only uverse Subscribers
    val uverseTvJoin = dds_uverse_info.join(uverseAx, dds_uverse_info("ban") === uverseAx("acct_nbr"), "inner")
    // acct_nbr must be dropped so the unqualified col("acct_nbr") in the outer join below refers
    // only to uverseAx.
    val uverseTvData = uverseTvJoin.drop("acct_nbr") // remove duplicate column
    // Counts distinct rows, not distinct ban; any differing uverseAx column makes an account count
    // more than once.
    val uverseTvAccts = uverseTvData.distinct().count() //count uverse that are Tv subscribers

    //Full outer join uverseAxciomAccts with UverseTvAccts to get Uverse Broadband Subscribers
    val uverseTvOuterJoin = uverseAx.join(uverseTvData, col("acct_nbr") === col("ban"), "outer")
    // A null ban marks a uverseAx account with no TV record in the latest partition, including
    // rows whose acct_nbr is null.
    val uverseBroadBandData = uverseTvOuterJoin.filter("ban is null") //null values are Uverse Broadband accts which are not TV subscribers
    // Rows still carry all uverseAx columns, so this counts distinct rows rather than distinct
    // accounts.
    val uverseBroadBandAccts = uverseBroadBandData.distinct().count() // count uverse broadband
    return (uverseTvAccts, uverseBroadBandAccts) // return uverseTvAccts and uverseBroadbandAccts respectively to driver
  }
}
