package com.att.advertising.functions

import org.apache.spark.SparkContext
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.storage.StorageLevel

/**
  * Object is used to report employee demographics
  */
object EmployeeOptIn {

  /**
    * employeeOptIns selects the employee billing accounts, then
    * joins with the uverse, dtv, and wireless data to get employee demographics.
    * @param uverseData [[DataFrame]] type representing filtered uverse data
    * @param dtvData [[DataFrame]] type representing filtered dtv data
    * @param wirelessData [[DataFrame]] type representing filtered wireless data
    * @param sc [[SparkContext]] used for wireless region mapping
    * @return [[String]] type is returned to be used with driver and overlap logic
    *
    * @example val employeeData = employeeOptIns(uverseData, dtvData, wirelessData, sc)
    */
  def employeeOptIns(uverseData : DataFrame, dtvData : DataFrame, wirelessData : DataFrame, sc : SparkContext)(implicit spark : SparkSession) : String = {

    import spark.sqlContext.implicits._

    // coalesce only lowers the partition count, without a shuffle; a result with 600 or fewer
    // partitions is left as is.
    val billingData = spark.sql("""
      SELECT blng_acct_nbr
      FROM tlgmob_gold.blng_acct
      WHERE fan_id_txt=2524732""").coalesce(600) // get all employee ids

    // Deduplicating keeps an employee with repeated billing rows from multiplying the opt-in rows
    // in the joins below.
    val distinctEmployeeBan = billingData.select("blng_acct_nbr").distinct() // get distinct employee ids
    // Cached because the same list feeds three joins; persist is lazy and fills on the first
    // action.
    distinctEmployeeBan.persist(StorageLevel.MEMORY_AND_DISK)

    //prepare data for Demographics
    println(" root: Processing Employee Uverse Opt Ins")
    // Inner join keeps only opt-in accounts that are employee billing accounts.
    val uverseEmployeeOptIns = distinctEmployeeBan.join(uverseData, distinctEmployeeBan("blng_acct_nbr")
      === uverseData("acct_nbr"),"inner")
    println(" root: Processing Employee Uverse Opt Ins")
    // Each employee frame is cached because it is read by both the demographics and the region
    // mapping steps.
    uverseEmployeeOptIns.persist(StorageLevel.MEMORY_AND_DISK)
    val dtvEmployeeOptIns = distinctEmployeeBan.join(dtvData, distinctEmployeeBan("blng_acct_nbr")
      === dtvData("acct_nbr"),"inner")
    println(" root: Processing Employee DTV Opt Ins")
    dtvEmployeeOptIns.persist(StorageLevel.MEMORY_AND_DISK)
    val wirelessEmployeeOptIns = distinctEmployeeBan.join(wirelessData, distinctEmployeeBan("blng_acct_nbr")
      === wirelessData("acct_nbr"),"inner")
    println(" root: Processing Employee Wireless Opt Ins")
    wirelessEmployeeOptIns.persist(StorageLevel.MEMORY_AND_DISK)

    println(" root: Processing Employee Demographics Opt Ins")
    val uverse_demo_text = Demographics.demo(uverseEmployeeOptIns)
    val dtv_demo_text = Demographics.demo(dtvEmployeeOptIns)
    val wireless_demo_text = Demographics.demo(wirelessEmployeeOptIns)

    println(" root: Uverse Region Mapping")
    val uverseRegions = Demographics.uverseRegionMap(uverseEmployeeOptIns)
    println(" root: DTV Region Mapping")
    val dtvRegions = Demographics.dtvRegionMap(dtvEmployeeOptIns)
    println(" root: Wireless Region Mapping")
    // Only the wireless region mapping receives the SparkContext.
    val wirelessRegions = Demographics.wirelessRegionMap(wirelessEmployeeOptIns, sc)

    println(" root: Generating Text Report")
    val employeeOptIn_report =
      s"""----------------------------------
Employee Opt In Report
----------------------------------
Uverse
${uverse_demo_text}
${uverseRegions}

DTV
${dtv_demo_text}
${dtvRegions}

Wireless
${wireless_demo_text}
${wirelessRegions}
"""

    // unpersist the data
    distinctEmployeeBan.unpersist()
    // Cached frames are released only after every demographic and region value has been produced
    // and placed in the report.
    uverseEmployeeOptIns.unpersist()
    dtvEmployeeOptIns.unpersist()
    wirelessEmployeeOptIns.unpersist()

    return employeeOptIn_report
  }
}
