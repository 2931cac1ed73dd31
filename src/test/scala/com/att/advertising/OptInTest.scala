package com.att.advertising

import java.io.File
import java.nio.file.Files

import com.att.advertising.stubs.LoadWarehouse
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.FileSystem
import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.Test

/** The whole report, in a JVM of its own: OptIn.main stops the SparkContext at its end. */
class OptInTest {

  @Test def reportReplacesWhatIsAtThePathAndCountsTheSampleRows(): Unit = {
    LoadWarehouse.load(SparkSession.builder().enableHiveSupport().getOrCreate())
    val out = new File(Files.createTempDirectory("optin").toFile, "report")
    out.mkdirs()
    Files.write(new File(out, "old").toPath, "old".getBytes)
    val shared = FileSystem.get(new Configuration())

    OptIn.main(Array("OptInTest", "202301", "202302", out.getPath))

    assertTrue(out.isFile)
    // The job closes its own file system, not the cached one that Spark shares.
    assertSame(shared, FileSystem.get(new Configuration()))
    val report = new String(Files.readAllBytes(out.toPath), "UTF-8")
    // Each line is looked for after the one before it, section by section.
    val expected = Seq(
      "Uverse", "Total Accounts (CMP): 3", "Accounts joined: 2", "Accounts unable to join: 1",
      "Total People: 2", "Central: 1", "NorthEast: 1",
      "DTV", "Total Accounts (CMP): 3", "Accounts joined: 2", "Accounts unable to join: 1",
      "Total People: 2", "SouthEast: 1", "West: 1",
      "Wireless", "Total Accounts (CMP): 3", "Wireless Service No.: 4", "Accounts joined: 2",
      "Accounts unable to join: 1", "Total People: 2", "Central: 1", "NorthEast: 1",
      "No. of DTV accounts (Connected): 1", "No. of DTV accounts (Standalone): 2",
      "No. of U-verse TV accounts: 1", "No. of Broadband accounts: 1",
      "No. of customers who have all 3: Mobility, TV and Broadband: 1",
      "No. of customers who have opted in to DTV E: 2", "No. of Customers with Mobility and DTV E: 1",
      "Employee Opt In Report", "Total People: 1", "Central: 1", "Total People: 1", "SouthEast: 1",
      "Total People: 1", "NorthEast: 1")
    expected.foldLeft(0) { (from, line) =>
      val at = report.indexOf(line + "\n", from)
      assertTrue(s"'$line' after position $from in:\n$report", at >= 0)
      at + line.length
    }
  }
}
