package com.att.advertising.functions

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

/**
  * Object contains methods where data is prepared and overlap logic is ran per campaign
  */
object DataPrep {

  /**
    * getOptInsWireless filters the data by campaign Id and the latest partition. Once the data is grouped by service number,
    * it is determined who is in our out based on the latest timestamp.
    *
    * @param df [[DataFrame]] type that is passed to get most recent consent flag and data partition
    * @param cd_id [[String]] type that is used to filter the specific campaign
    * @return [[DataFrame]] type that will be used to prepare for overlap logic
    *
    * @example getOptInsWireless(axiom, "1609173764")
    */
  def getOptInsWireless(df : DataFrame,  cd_id : String) : DataFrame = {
    // Rows from other campaigns are removed first so the latest-entry pick below only competes
    // within this campaign.
    val df1 = df.filter(col("cd_id") === cd_id) // filter for Campaign ID
    // unix_timestamp expects yyyy-MM-dd HH:mm:ss and yields null for strings it cannot parse; with
    // descending order, null times sort last, so any parseable entry wins over them.
    val df2 = df1.withColumn("timestampCol", unix_timestamp(df1("consent_timestamp"))) // convert strings into timestamps
    val w = Window.partitionBy(col("service_no")).orderBy(col("timestampCol").desc) // get latest timestamp per service no.
    // row_number keeps exactly one row per service_no even when two entries share the same second;
    // which one survives such a tie is not fixed.
    val getLatestSelection = df2.withColumn("rn", row_number.over(w)).where(col("rn") === 1).drop("rn") // get latest selection
    val all_Is = getLatestSelection.filter(col("consent_election_id") === "I") // get all I's now that the newest entry is the only entry for each service no.
    val all_distinct_opt_ins = all_Is.distinct() // get distinct values of Opt In's
    return all_distinct_opt_ins
  }

  /**
    * Similar to getOptInsWireless, getOptIns takes in a Dataframes and returns all users that is 'I' per a campaign
    *
    * @param df [[DataFrame]] type that is passed to get most recent consent flag and data partition
    * @param cd_id [[String]] type that is used to filter the specific campaign
    * @return [[DataFrame]] type that will be used to prepare for overlap logic
    *
    * @example getOptIns(dtv, "1609173775")
    */
  def getOptIns(df : DataFrame,  cd_id : String) : DataFrame = {
    val df1 = df.filter(col("cd_id") === cd_id) // filter for Campaign ID
    val df2 = df1.withColumn("timestampCol", unix_timestamp(df1("consent_timestamp"))) // convert strings into timestamps
    // Same latest-entry logic as getOptInsWireless, but keyed by acct_no instead of service_no.
    val w = Window.partitionBy(col("acct_no")).orderBy(col("timestampCol").desc) // get latest timestamp per account no.
    val getLatestSelection = df2.withColumn("rn", row_number.over(w)).where(col("rn") === 1).drop("rn") // get latest selection
    val all_Is = getLatestSelection.filter(col("consent_election_id") === "I") // get all I's now that the newest entry is the only entry for each account no.
    val all_distinct_opt_ins = all_Is.distinct() // get distinct values of Opt In's
    return all_distinct_opt_ins
  }

  /**
    * cmpAxciomJoin prepares the data for overlap logic. Compares axciom and cmp
    * @param cmp [[DataFrame]] type that is filtered by Campaign Id and contains only users who opted in for the latest.
    * @param axciom [[DataFrame]] mapping file unique to Campaign Id/Execution ID.
    * @param acct_type [[String]] account type indicator used to filter the axciom data
    * @return [[DataFrame]] type containing users who have opted in for the latest.
    */
  def cmpAxciomJoin(cmp : DataFrame, axciom : DataFrame, acct_type : String) : DataFrame = {
    // Restricting to one account type before joining keeps acct_nbr values of other account types
    // from matching acct_no.
    val axciom_type_filter = axciom.filter(col("acct_type_ind") === acct_type)
    // Inner join drops opt-ins with no mapping row; an account with several mapping rows yields
    // several rows here.
    val df1 = axciom_type_filter.join(cmp, axciom_type_filter("acct_nbr") === cmp("acct_no"), "inner")
    val df2 = df1.select(col("acct_nbr"), col("acct_type_ind"),
      col("age"), col("gndr_cd"),
      col("estm_hshld_incme_cd"), col("zipcd"),
      col("ci_id").alias("consnt_itm_cd"),
      col("cd_id"), col("consent_election_id").alias("consnt_elctn_cd"),
      col("consent_timestamp"), col("data_dt"))
    // Removes rows left identical after the projection, such as copies produced by the join
    // fanning out.
    val df3 = df2.distinct()
    df3
  }

  /**
    * uverseAxciomDrops takes the unique users that opt into a project and returns the drops of the users
    * who have failed to merge with Axciom resources. The unique users of a campaign are merged with the
    * union of Axciom DSL and U-verse accounts.
    * @param cmp [[DataFrame]] type containing all records of users per the latest partition and their choice of election
    * @param axciomData [[DataFrame]] type that is the mapping file unique to the campaign Id/ Execution ID that is
    *                   determined before the overlap logic is ran.
    * @return [[Long]] and [[Long]] variables quantifying the number of accounts that fail to join with Axciom
    *         along with the number of accounts that joined with Axciom.
    */
  def uverseAxciomDrops(cmp: DataFrame, axciomData: DataFrame): (Long, Long) = {
    // Each account is counted once, however many opt-in rows it has.
    val cmp_opt_in_count = cmp.select("acct_no").distinct() // get a distinct list of opt in accounts
    val axciom_type_DSL = axciomData.filter(col("acct_type_ind") === "D") // filter for DSL accounts
    val axciom_type_UVERSE = axciomData.filter(col("acct_type_ind") === "U") // filter for UVERSE accounts
    // unionAll keeps duplicates; they are removed on the next line.
    val ax_u_d = axciom_type_DSL.unionAll(axciom_type_UVERSE) // union UVERSE and DSL accounts - all accounts should be kept
    // The right side must be distinct so the left outer join cannot multiply cmp rows; then the
    // two counts add up to the number of distinct acct_no, e.g. 100 accounts with 80 matched gives
    // (20, 80).
    val axciom_ban = ax_u_d.select(col("acct_nbr")).distinct() // get a distinct list of axciom ban
    val cmp_anti_axciom = cmp_opt_in_count.join(axciom_ban, cmp_opt_in_count("acct_no") === axciom_ban("acct_nbr"), "left_outer") // join CMP with axciom to see the drop off using left outer join
    // A null acct_no never matches and is counted here as a drop; each count is a separate Spark
    // action that reruns the join.
    val unabletoJoinWithAxciom = cmp_anti_axciom.filter(col("acct_nbr").isNull).count() // get count of accounts that are in cmp but not in axciom
    val joinedWithAxciom = cmp_anti_axciom.filter(col("acct_nbr").isNotNull).count() // get count of accounts that are in cmp and in axciom
    return (unabletoJoinWithAxciom, joinedWithAxciom) // return the dropoff from axciom and the count of joined accounts with axciom
  }

  /**
    * wirelessDtvAxciomDrops takes the unique users that opt into a project and returns the drops of the users
    * who have failed to merge with Axciom resources.
    * @param cmp [[DataFrame]] type containing all records of users per the latest partition and their choice of election
    * @param axciomData [[DataFrame]] type that is the mapping file unique to the campaign Id/ Execution ID that is
    *                   determined before the overlap logic is ran.
    * @param acct_type [[String]] indicator that separates wireless and D to avoid confusion in mapping file (D, W, S)
    * @return [[Long]] and [[Long]] variables quantifying the number of accounts that fail to join with Axciom
    *         along with the number of accounts that joined with Axciom.
    */
  def wirelessDtvAxciomDrops(cmp: DataFrame, axciomData: DataFrame, acct_type: String): (Long, Long) = {
    val cmp_opt_in_count = cmp.select("acct_no").distinct() // get a distinct list of opt in accounts
    // Same drop count as uverseAxciomDrops but for a single acct_type_ind value.
    val axciom_type = axciomData.filter(col("acct_type_ind") === acct_type) // filter for the given account type
    val axciom_ban = axciom_type.select(col("acct_nbr")).distinct() // get a distinct list of axciom ban
    val cmp_anti_axciom = cmp_opt_in_count.join(axciom_ban, cmp_opt_in_count("acct_no") === axciom_ban("acct_nbr"), "left_outer") // join CMP with axciom to see the drop off using left outer join
    val unabletoJoinWithAxciom = cmp_anti_axciom.filter(col("acct_nbr").isNull).count() // get count of accounts that are in cmp but not in axciom
    val joinedWithAxciom = cmp_anti_axciom.filter(col("acct_nbr").isNotNull).count() // get count of accounts that are in cmp and in axciom
    return (unabletoJoinWithAxciom, joinedWithAxciom) // return the dropoff from axciom and the count of joined accounts with axciom
  }
}
