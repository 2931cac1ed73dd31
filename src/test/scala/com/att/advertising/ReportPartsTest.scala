/*
 * Tests the report's parts against the sample warehouse rows and pins the exact text each part
 * returns. The companion object shares one lazy chain across all tests: session and sample tables,
 * then the consent query, the per-service opt-ins, and their joins with the demographic rows. Each
 * lazy value is built on the first test that reads it and reused after that. Most tests compare
 * sets of ids, so they check which rows survive and not how often.
 */
package com.att.advertising

import com.att.advertising.functions.DataPrep._
import com.att.advertising.functions.Demographics._
import com.att.advertising.functions.EmployeeOptIn._
import com.att.advertising.functions.Overlaps._
import com.att.advertising.stubs.LoadWarehouse
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.junit.Assert._
import org.junit.Test

/** The report's parts on the stand-in warehouse's rows, joined as OptIn joins them. */
object ReportPartsTest {
  /**
   * Lazy, so the sample tables are loaded once per JVM, on first use. Implicit, so it is in scope
   * for imported functions that take a SparkSession implicitly.
   */
  implicit lazy val spark: SparkSession = {
    val session = SparkSession.builder().enableHiveSupport().getOrCreate()
    LoadWarehouse.load(session)
    session
  }
  // OptIn's consent query for 202301 and 202302.
  lazy val cmp = spark.table("cmp_gold.cust_consnt_elctn_hist").selectExpr("consnt_itm_cd as ci_id",
    "srv_type_cd as cd_id", "acct_nbr as acct_no", "srv_nbr as service_no", "consnt_elctn_cd as consent_election_id",
    "srv_type_cd", "consnt_elctn_dt_tm as consent_timestamp", "data_dt").where("data_dt BETWEEN 20230122 and 20230221")
  /**
   * Cached because every join below and the partition test read it again.
   */
  lazy val ax = axciom().cache()
  lazy val uverse = getOptIns(cmp, "91")
  lazy val dtv = getOptIns(cmp, "92")
  lazy val wireless = getOptIns(cmp, "93")
  /**
   * U and D joins are unioned, so the U-verse figures count both match kinds together.
   */
  lazy val uverseAx = cmpAxciomJoin(uverse, ax, "U").unionAll(cmpAxciomJoin(uverse, ax, "D"))
  lazy val dtvAx = cmpAxciomJoin(dtv, ax, "S")
  lazy val wirelessAx = cmpAxciomJoin(wireless, ax, "W")

  /**
   * Turning the column into a set merges duplicates. getString(0) needs a string column.
   */
  def values(df: DataFrame, column: String): Set[String] = df.select(column).collect().map(_.getString(0)).toSet

  /**
   * The expected region block. Missing is always 0 on these rows, and there is a space after
   * "Regions".
   */
  def regions(central: Int, northeast: Int, southeast: Int, west: Int): String =
    s"Regions \nCentral: $central\nNorthEast: $northeast\nSouthEast: $southeast\nWest: $west\nMissing: 0\n"
}

class ReportPartsTest {
  import ReportPartsTest._
  import spark.implicits._

  @Test def optInsKeepTheLatestElectionPerAccountOrService(): Unit = {
    // 100002's latest choice is O; 200002's O has a timestamp that does not parse, so it sorts last.
    assertEquals(Set("100001", "100003", "100004"), values(uverse, "acct_no"))
    assertEquals(Set("200001", "200002", "200003"), values(dtv, "acct_no"))
    assertEquals(Set("200001", "200004"), values(getOptIns(cmp, "76"), "acct_no"))
    assertEquals(Set("300001", "300002", "300003"), values(wireless, "acct_no"))
    // Counts services, not accounts: four service numbers.
    assertEquals(Set("5550001", "5550002", "5550003", "5550004"), values(getOptInsWireless(cmp, "93"), "service_no"))
  }

  @Test def axciomReadsTheLatestPartitionsAndDropsEmptyStrings(): Unit = {
    // 100004 is only in an older partition; 300003's household has an empty zip code.
    assertEquals(Set("100001", "100003", "200001", "200002", "300001", "300002"), values(ax, "acct_nbr"))
  }

  @Test def joinsWithDemographicsCountUAndDTogether(): Unit = {
    assertEquals(Set("100001"), values(cmpAxciomJoin(uverse, ax, "U"), "acct_nbr"))
    // Each drops call returns a pair of counts; all three services give the same pair on the
    // sample rows.
    assertEquals((1L, 2L), uverseAxciomDrops(uverse, ax))
    assertEquals((1L, 2L), wirelessDtvAxciomDrops(dtv, ax, "S"))
    assertEquals((1L, 2L), wirelessDtvAxciomDrops(wireless, ax, "W"))
  }

  @Test def demoCountsTheBandsAtTheirEdges(): Unit = {
    // Seven people, but the bands sum to six: "n/a" has no age band, "U" is neither gender, and
    // income code 10 falls in no band. 24/25, 34/35 and 54/55 sit on each side of the age edges.
    val people = Seq(("24", "F", "3"), ("25", "M", "4"), ("34", "M", "6"), ("35", "F", "7"),
      ("54", "F", "8"), ("55", "U", "9"), ("n/a", "F", "10")).toDF("age", "gndr_cd", "estm_hshld_incme_cd")
    // An exact string match, so any change to demo's spacing, such as "$125K+ :1", fails here.
    assertEquals("-------------------------\nTotal People: 7\n\nGender\nFemale: 4\nMale: 2\n\n" +
      "Age\n24 and Under: 1\n25 - 34: 2\n35 - 54: 2\n55 and over: 1\n\n" +
      "Income Levels\n$29K and under: 1\n$30K - $74K: 2\n$75K - $124K: 2\n$125K+ :1\n", demo(people))
  }

  @Test def regionMapsMatchBridgesAndDmaFileToRegionsWithoutCommas(): Unit = {
    assertEquals(regions(1, 1, 0, 0), uverseRegionMap(uverseAx))
    assertEquals(regions(0, 0, 1, 1), dtvRegionMap(dtvAx))
    // New York is the DMA file's first line after its header.
    assertEquals(regions(1, 1, 0, 0), wirelessRegionMap(wirelessAx, spark.sparkContext))
  }

  @Test def employeeReportCoversOnlyEmployeeAccounts(): Unit = {
    val report = employeeOptIns(uverseAx, dtvAx, wirelessAx, spark.sparkContext)
    // One employee per section gives three occurrences.
    assertEquals(3, "Total People: 1\n".r.findAllMatchIn(report).size)
    assertTrue(report.contains("Uverse\n" + demo(uverseAx.where("acct_nbr = '100001'")) + "\n" + regions(1, 0, 0, 0)))
    assertTrue(report.contains(regions(0, 0, 1, 0)))
    assertTrue(report.contains(regions(0, 1, 0, 0)))
  }

  @Test def overlapsNeedEveryServiceAndTvReadsTheLatestPartition(): Unit = {
    // Row 2: U-verse opted out, DTV not in DTV E; row 3: wireless opted out.
    val bridge = Seq(("300001", "100001", "200001"), ("300002", "100002", "200002"), ("300004", "100003", "200003"))
      .toDF("blng_acct_nbr", "uverse_account_num", "dtv_ban")
    // Only bridge row 1 has every service opted in.
    assertEquals(Set("200001"), values(wirelessDtveOverlap(getOptIns(cmp, "76"), wireless, bridge), "dtv_ban"))
    assertEquals(1L, dtvWirelessBroadBandOverlap(dtv, uverse, wireless, bridge).count())
    // 100003's TV record is in an older partition only, so it counts as broadband.
    assertEquals((1L, 1L), uverseTVvsBroadBand(uverseAx))
  }

  @Test def connectionStatusReadsTheLatestBoxCounts(): Unit = {
    // actv_box_cnt goes through Option so a null count stays visible; 200003 has none.
    val boxes = connectionStatus().collect().map(r => (r.getAs[String]("cust_acct_num"),
      Option(r.getAs[java.lang.Long]("actv_box_cnt")).map(_.toLong), r.getAs[Long]("ams_box_cnt"))).toSet
    assertEquals(Set(("200001", Some(2L), 2L), ("200002", Some(0L), 1L), ("200003", None, 1L)), boxes)
  }
}
