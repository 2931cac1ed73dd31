// Stand-in for the cluster's Hive warehouse and HDFS: creates the tables the job reads in Spark's
// embedded Hive metastore from the sample rows in stubs/data, and puts the DMA file where the job
// reads it through the default filesystem. Run it from the project root, where the job runs.
package com.att.advertising.stubs

import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.SparkSession

object LoadWarehouse {

  val dmaPath = "/sandbox/sandbox24/u74/data/DMA_City_Zip_County_Master"

  val tables = Seq(
    "cmp_gold.cust_consnt_elctn_hist" -> "consnt_itm_cd STRING, srv_type_cd STRING, acct_nbr STRING, srv_nbr STRING, consnt_elctn_cd STRING, consnt_elctn_dt_tm STRING, data_dt INT",
    "acx_gold.cnsmr_indiv_infor" -> "att_addr_id STRING, age STRING, gndr_cd STRING, prtn_date INT",
    "acx_gold.cnsmr_hshld_infor" -> "addr_id STRING, zipcd STRING, estm_hshld_incme_cd STRING, prtn_date INT",
    "acx_gold.cnsmr_hshld_indiv_acct" -> "att_addr_id STRING, acct_nbr STRING, acct_type_ind STRING, prtn_date INT",
    "msubprf_gold.uverse_bridge_data" -> "ban STRING, dsgnt_mkt_area_nm STRING",
    "msubprf_gold.dtv_to_mob_bridge_data" -> "acct_num STRING, nielsen_dma_name STRING",
    "msubprf_gold.universal_bridge" -> "blng_acct_nbr STRING, uverse_account_num STRING, dtv_ban STRING, dt_mm INT",
    "am.region" -> "central_regions STRING, northeast_regions STRING, southeast_regions STRING, west_regions STRING",
    "tlgmob_gold.blng_acct" -> "blng_acct_nbr STRING, fan_id_txt STRING",
    "sn_dtvgotomkt_gold.ddwp_v_perf_mgmt_mth_sum" -> "cust_acct_key STRING, HD_DVR_BOX_CNT INT, HD_BOX_CNT INT, DVR_BOX_CNT INT, STD_BOX_CNT INT, UNK_BOX_CNT INT, data_dt INT",
    "ams_gold.VWRSHP_CUST_ACRD_CHNL_DLY_AGG" -> "cust_acct_key STRING, acrd_id STRING, cust_acct_num STRING, vw_date INT",
    "bvp_stg_prod_mirror.uverse_customer_info_daily" -> "ban STRING, data_dt INT")

  /** Replaces the tables and the DMA file with the sample data. */
  def load(spark: SparkSession): Unit = {
    for ((table, schema) <- tables) {
      spark.sql("CREATE DATABASE IF NOT EXISTS " + table.split('.')(0))
      // An unquoted empty field is null; with \N as the null marker, a quoted "" stays an empty string.
      spark.read.option("header", "true").option("nullValue", "\\N").schema(schema).csv(s"stubs/data/$table.csv")
        .write.mode("overwrite").saveAsTable(table)
    }
    val fs = FileSystem.get(spark.sparkContext.hadoopConfiguration)
    fs.copyFromLocalFile(false, true, new Path("stubs/data/DMA_City_Zip_County_Master"), new Path(dmaPath))
  }

  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder().appName("LoadWarehouse").enableHiveSupport().getOrCreate()
    load(spark)
    spark.stop()
  }
}
