/*
 * Builds per-account demographic rows from the newest partition of three acx_gold tables, then
 * turns such rows into plain-text count reports. axciom produces the rows, keyed by acct_nbr with
 * age, gndr_cd, zipcd and estm_hshld_incme_cd. demo summarises them by gender, age band and income
 * band. Each region map first links the rows to a market-area name, through a bridge table or a
 * zip-to-DMA CSV. It then matches that name against each of the four columns of am.region and
 * passes the four matches and an unmatched count to regions_count. Each count is a separate Spark
 * job.
 */
package com.att.advertising.functions

import org.apache.spark.sql._
import org.apache.spark.sql.types._
import org.apache.spark.sql.functions._
import org.apache.spark.SparkContext

object Demographics {

  /**
   * The household and individual sides are each joined to account rows by address id and cleaned
   * of nulls and empty strings, then inner-joined on acct_nbr. The result also keeps acct_type_ind
   * from the household side. An account with two individuals and three household rows yields six
   * rows.
   */
  def axciom()(implicit spark: SparkSession): DataFrame = {
    /* AXCIOM (Household) Table Details */
    /*    -----ATTRIBUTES-----    */
    /* addr_id                    */
    /* zipcd                      */
    /* estm_hshld_incme_cd        */

    /* AXCIOM (Individual) table Details*/
    /*    -----ATTRIBUTES-----    */
    /* att_addr_id                */
    /* age                        */
    /* gndr_cd                    */

    //Individual Partition
    val indivPartition = spark.sql(s"""
       SELECT
          max(distinct prtn_date)
       FROM acx_gold.cnsmr_indiv_infor""").rdd.take(1).mkString("").replaceAll("[\\[\\]]", "")

    // The partition value is the first Row rendered as text with its brackets stripped, so a Row
    // printing as [v] becomes v. It is spliced unquoted into the next WHERE. On an empty table max
    // gives null, the filter becomes prtn_date=null, and no rows match.
    println(""" [Phase 2] Latest partition 'prtn_date' for acx_gold.cnsmr_indiv_infor is =>""" + indivPartition)

    //Individual
    val axciom_indiv =
      // distinct removes repeated (att_addr_id, age, gndr_cd) triples so they do not multiply rows
      // in the joins below.
      spark.sql(s"""
         SELECT
            att_addr_id,
            age,
            gndr_cd
         FROM acx_gold.cnsmr_indiv_infor
         WHERE prtn_date=$indivPartition""").distinct()

    //Household Partition
    val hshldPartition = spark.sql(s"""
       SELECT
          max(distinct prtn_date)
       FROM acx_gold.cnsmr_hshld_infor""").rdd.take(1).mkString("").replaceAll("[\\[\\]]", "")

    // Each table's partition is chosen independently, so the three sources need not share a date.
    println(""" [Phase 2] Latest partition 'prtn_date' for acx_gold.cnsmr_hshld_infor is =>""" + hshldPartition)

    //Household
    val axciom_hshld =
      spark.sql(s"""
       SELECT
          addr_id,
          zipcd,
          estm_hshld_incme_cd
       FROM acx_gold.cnsmr_hshld_infor
       WHERE prtn_date=$hshldPartition""").distinct()

    //BAN Partition
    val banPartition = spark.sql("""
       SELECT
          max(distinct prtn_date)
       FROM acx_gold.cnsmr_hshld_indiv_acct""").rdd.take(1).mkString("").replaceAll("[\\[\\]]", "")

    println(""" [Phase 2] Latest partition 'prtn_date' for acx_gold.cnsmr_hshld_indiv_acct is =>""" + banPartition)

    //BAN
    val axciom_ban =
      // Only account type codes W, U, D and S are kept. The code stays on the household side and
      // is dropped from the individual side after its join.
      spark.sql(s"""
       SELECT
          att_addr_id,
          acct_nbr,
          acct_type_ind
       FROM acx_gold.cnsmr_hshld_indiv_acct
       WHERE prtn_date=$banPartition
       AND (acct_type_ind='W'
       OR acct_type_ind='U'
       OR acct_type_ind='D'
       OR acct_type_ind='S')""").distinct()

    ////////////////////////////////////////////////////

    //Household and BAN
    val axciom_ban_hs = axciom_hshld.join(axciom_ban, axciom_hshld("addr_id") === axciom_ban("att_addr_id"), "inner").distinct().drop("att_addr_id", "addr_id")
    //Individual and BAN
    val axciom_ban_indiv = axciom_indiv.join(axciom_ban, Seq("att_addr_id"), "inner").distinct().drop("att_addr_id", "acct_type_ind")

    //Drop rows with null values
    val axciom_ban_hs1 = axciom_ban_hs.na.drop()
    // na.drop() removes rows with a null in any column, including acct_type_ind. It keeps empty
    // strings, so the three filters remove those separately.
    val axciom_ban_hs2 = axciom_ban_hs1.filter("zipcd != ''").filter("acct_nbr != ''").filter("estm_hshld_incme_cd != ''")

    val axciom_ban_indiv1 = axciom_ban_indiv.na.drop()
    // age is compared as text here, so only a literally empty value is removed. A non-numeric age
    // survives and later fails the integer cast in demo.
    val axciom_ban_indiv2 = axciom_ban_indiv1.filter("age != ''").filter("acct_nbr != ''").filter("gndr_cd != ''")

    /* Final Axciom Join */
    /* Individual columns: acct_nbr,age,gndr_cd */
    /* Household columns: acct_nbr,zipcd,estm_hshld_incme_cd */
    val axciomData = axciom_ban_indiv2.join(axciom_ban_hs2, Seq("acct_nbr"), "inner")

    // acct_nbr is the only shared column, so the result holds one row per matching individual and
    // household pair of an account.
    axciomData

  }

  /**
   * Expects the columns produced by axciom. "Total People" is a row count, not a count of distinct
   * accounts or persons. Codes other than F and M count toward the total but toward neither
   * gender.
   */
  def demo(df: DataFrame): String = {

    val totalPeople = df.count()

    //Gender
    val femaleCnt = df.filter(col("gndr_cd") === "F").count()
    val maleCnt = df.filter(col("gndr_cd") === "M").count()

    //Age
    val ages = df.select(df("age").cast(IntegerType).as("age"))

    // Ages that fail the integer cast become null and fall in no band. For example, 24 counts as
    // 24 and under, 25 as 25 - 34, and 55 as 55 and over.
    val age24AndUnderCnt = ages.filter(col("age") <= 24).count()
    val age25To34Cnt = ages.filter(col("age") >= 25 && col("age") <= 34).count()
    val age35To54Cnt = ages.filter(col("age") >= 35 && col("age") <= 54).count()
    val age55AndOverCnt = ages.filter(col("age") >= 55).count()

    //Household Income Code
    val income29KAndUnderCnt = df.filter(col("estm_hshld_incme_cd") === 1 || col("estm_hshld_incme_cd") === 2 || col("estm_hshld_incme_cd") === 3).count()
    // Together with the preceding count, income codes 1–3, 4–6, 7–8 and 9 form four bands,
    // compared as numbers. Any other code or null falls in no band, so the bands need not add up
    // to the total.
    val income30KTo74KCnt = df.filter(col("estm_hshld_incme_cd") === 4 || col("estm_hshld_incme_cd") === 5 || col("estm_hshld_incme_cd") === 6).count()
    val income75KTo124KCnt = df.filter(col("estm_hshld_incme_cd") === 7 || col("estm_hshld_incme_cd") === 8).count()
    val income125KPlusCnt = df.filter(col("estm_hshld_incme_cd") === 9).count()

    // Each count above ran as its own job when its val was defined, so building this text only
    // concatenates finished numbers.
    val text_demo = "-------------------------" + "\n" +
      "Total People: " + totalPeople +
      "\n" + "\n" +
      "Gender" + "\n" +
      "Female: " + femaleCnt + "\n" +
      "Male: " + maleCnt + "\n" + "\n" +
      "Age" + "\n" + "24 and Under: " + age24AndUnderCnt + "\n" +
      "25 - 34: " + age25To34Cnt + "\n" +
      "35 - 54: " + age35To54Cnt + "\n" +
      "55 and over: " + age55AndOverCnt + "\n" + "\n" +
      "Income Levels" + "\n" +
      "$29K and under: " + income29KAndUnderCnt + "\n" +
      "$30K - $74K: " + income30KTo74KCnt + "\n" +
      "$75K - $124K: " + income75KTo124KCnt + "\n" +
      "$125K+ :" + income125KPlusCnt + "\n"

    text_demo

  }

  /* Counts the Uverse accounts per region, found from the dma  */
  def uverseRegionMap(uverseAxciomData: DataFrame)(implicit spark: SparkSession): String = {

    // Narrowing to five columns means that, after the join, only these and the two bridge columns
    // decide what distinct treats as a duplicate.
    val uverseAxData = uverseAxciomData.select("acct_nbr", "age", "gndr_cd", "estm_hshld_incme_cd", "zipcd")

    //BAN and market area
    val uverse_dma_data = spark.sql("select ban,dsgnt_mkt_area_nm from msubprf_gold.uverse_bridge_data where dsgnt_mkt_area_nm IS NOT NULL").distinct()

    //Joins BAN , Market Area from Uverse Bridge Data with BAN and Demographics from Axciom
    val uverse_dma_join = uverse_dma_data.join(uverseAxData, uverseAxData("acct_nbr") === uverse_dma_data("ban"), "inner")

    // Rows repeat when a ban appears with the same market-area name more than once, so duplicates
    // are removed before counting.
    val uverse_dma_join_uniq = uverse_dma_join.distinct()

    // Stored on disk because four joins and a count all read this frame. Without it, each would
    // recompute the bridge join.
    val uverse_dma_regions = uverse_dma_join_uniq.persist(org.apache.spark.storage.StorageLevel.DISK_ONLY)

    val regions = spark.sql("select * from am.region")

    // Market-area names are matched against each region column as stored, commas included. A name
    // present in several region rows or columns is counted once per match.
    val central = uverse_dma_regions.join(broadcast(regions), uverse_dma_regions("dsgnt_mkt_area_nm") === regions("central_regions")).drop("central_regions", "northeast_regions", "southeast_regions", "west_regions")
    val northeast = uverse_dma_regions.join(broadcast(regions), uverse_dma_regions("dsgnt_mkt_area_nm") === regions("northeast_regions")).drop("central_regions", "northeast_regions", "southeast_regions", "west_regions")
    val southeast = uverse_dma_regions.join(broadcast(regions), uverse_dma_regions("dsgnt_mkt_area_nm") === regions("southeast_regions")).drop("central_regions", "northeast_regions", "southeast_regions", "west_regions")
    val west = uverse_dma_regions.join(broadcast(regions), uverse_dma_regions("dsgnt_mkt_area_nm") === regions("west_regions")).drop("central_regions", "northeast_regions", "southeast_regions", "west_regions")

    // The union is positional. The four frames line up because each is built by the same join and
    // the same drop.
    val unionOfRegions = central.unionAll(northeast).unionAll(southeast).unionAll(west)

    // Example: 100 joined rows with 90 union rows gives 10 missing. If names match more than once,
    // the union can exceed the total and this becomes negative.
    val missingRegions = uverse_dma_regions.count - unionOfRegions.count

    val region_stats = regions_count(central, northeast, southeast, west, missingRegions)

    // This must follow regions_count, because the counts inside it are what read the persisted
    // data.
    uverse_dma_regions.unpersist()

    region_stats

  }

  /* Counts the DTV accounts per region, found from the dma  */
  def dtvRegionMap(dtvAxciomData: DataFrame)(implicit spark: SparkSession): String = {

    // Narrows the input to the same five demographic columns used by the other region maps.
    val dtvAxData = dtvAxciomData.select("acct_nbr", "age", "gndr_cd", "estm_hshld_incme_cd", "zipcd")

    val dtv_dma_data = spark.sql("select acct_num,nielsen_dma_name from msubprf_gold.dtv_to_mob_bridge_data where nielsen_dma_name IS NOT NULL").distinct()

    val dtv_dma_join = dtv_dma_data.join(dtvAxData, dtv_dma_data("acct_num") === dtvAxData("acct_nbr"), "inner")

    // Duplicates from an account listed more than once under one DMA name are removed.
    val dtv_dma_join_uniq = dtv_dma_join.distinct()

    // Commas are removed from every region column before matching, so a stored value "A, B"
    // matches a DMA name "A B".
    val regions = spark.sql("select * from am.region").withColumn("central_regions", regexp_replace(col("central_regions"), ",", "")).withColumn("northeast_regions", regexp_replace(col("northeast_regions"), ",", "")).withColumn("southeast_regions", regexp_replace(col("southeast_regions"), ",", "")).withColumn("west_regions", regexp_replace(col("west_regions"), ",", ""))

    // Nothing is persisted here, so each of the later counts re-runs the bridge join and its
    // region join.
    val central = dtv_dma_join_uniq.join(regions, dtv_dma_join_uniq("nielsen_dma_name") === regions("central_regions")).drop("central_regions", "northeast_regions", "southeast_regions", "west_regions")
    val northeast = dtv_dma_join_uniq.join(regions, dtv_dma_join_uniq("nielsen_dma_name") === regions("northeast_regions")).drop("central_regions", "northeast_regions", "southeast_regions", "west_regions")
    val southeast = dtv_dma_join_uniq.join(regions, dtv_dma_join_uniq("nielsen_dma_name") === regions("southeast_regions")).drop("central_regions", "northeast_regions", "southeast_regions", "west_regions")
    val west = dtv_dma_join_uniq.join(regions, dtv_dma_join_uniq("nielsen_dma_name") === regions("west_regions")).drop("central_regions", "northeast_regions", "southeast_regions", "west_regions")

    val unionOfRegions = central.unionAll(northeast).unionAll(southeast).unionAll(west)

    val missingRegions = dtv_dma_join_uniq.count - unionOfRegions.count

    val region_stats = regions_count(central, northeast, southeast, west, missingRegions)

    region_stats

  }

  /* Counts the Wireless accounts per region, found from the mapping file from DMA to zip  */
  def wirelessRegionMap(wirelessAxciomData: DataFrame, sc: SparkContext)(implicit spark: SparkSession): String = {

    import spark.implicits._

    /* CSV file -> RDD -> Dataframe */

    //RDD
    val dmaRows = sc.textFile("/sandbox/sandbox24/u74/data/DMA_City_Zip_County_Master").map(_.split(",")).map(x => (x(0), x(1), x(2), x(3), x(4), x(5), x(6), x(7), x(8)))
    // With a single partition, dropping one line per partition removes only the first line of the
    // file, the header. Each line must split into at least nine comma fields, or the tuple mapping
    // fails when evaluated.
    val dmaRowsSingle = dmaRows.coalesce(1)
    //Drop Header from every partition
    val rdd = dmaRowsSingle.mapPartitions(_.drop(1))

    //Dataframe
    val dma_zip_csv = rdd.toDF()

    // Tuple columns _5 and _9 are the fifth and ninth CSV fields, kept as dma and zip.
    val dma_zip = dma_zip_csv.select(col("_5"), col("_9")).withColumnRenamed("_5", "dma").withColumnRenamed("_9", "zip").filter("_5 != ''")

    /* Join DMA_ZIP CSV with Axciom Zip Codes */

    val dmazip_join = wirelessAxciomData.join(broadcast(dma_zip), wirelessAxciomData("zipcd") === dma_zip("zip")).distinct()

    /* Join with Regions Table */
    //(Remove Commas )
    val regions = spark.sql("select * from am.region").withColumn("central_regions", regexp_replace(col("central_regions"), ",", "")).withColumn("northeast_regions", regexp_replace(col("northeast_regions"), ",", "")).withColumn("southeast_regions", regexp_replace(col("southeast_regions"), ",", "")).withColumn("west_regions", regexp_replace(col("west_regions"), ",", ""))

    //Join with regions
    val central = dmazip_join.join(regions, dmazip_join("dma") === regions("central_regions")).drop("central_regions", "northeast_regions", "southeast_regions", "west_regions")
    // Matching is against the comma-stripped region names, as in dtvRegionMap. A zip listed under
    // several DMAs gives one joined row per DMA.
    val northeast = dmazip_join.join(regions, dmazip_join("dma") === regions("northeast_regions")).drop("central_regions", "northeast_regions", "southeast_regions", "west_regions")
    val southeast = dmazip_join.join(regions, dmazip_join("dma") === regions("southeast_regions")).drop("central_regions", "northeast_regions", "southeast_regions", "west_regions")
    val west = dmazip_join.join(regions, dmazip_join("dma") === regions("west_regions")).drop("central_regions", "northeast_regions", "southeast_regions", "west_regions")
    val unionOfRegions = central.unionAll(northeast).unionAll(southeast).unionAll(west)

    // Only rows whose zip matched the CSV are in dmazip_join. Accounts with an unmatched zip are
    // absent from every count in the report.
    val missingRegions = dmazip_join.count - unionOfRegions.count

    //Difference between Counts
    val unableToJoin = wirelessAxciomData.count - (unionOfRegions.count + missingRegions)

    // The report covers only the zip-matched rows. unableToJoin is computed above but is not part
    // of the returned text.
    val region_stats = regions_count(central, northeast, southeast, west, missingRegions)

    region_stats

  }

  /**
   * Each .count here starts a job on its frame, so the four region joins are run at this point.
   * Example output starts "Regions", then one line per region, then "Missing: n".
   */
  def regions_count(central: DataFrame, northeast: DataFrame, southeast: DataFrame, west: DataFrame, missingRegions: Long): String = {

    val region_stats = "Regions " + "\n" +
      "Central: " + central.count + "\n" +
      "NorthEast: " + northeast.count + "\n" +
      "SouthEast: " + southeast.count + "\n" +
      "West: " + west.count + "\n" +
      "Missing: " + missingRegions + "\n"

    region_stats

  }

}
