/*
 * Read-only details of a loaded ad: network, unit, placements, revenue and format.
 */
package io.cloudx.sdk

public interface CloudXAd {

  public val networkName: String?

  public val adUnitId: String?

  public val placement: String?

  public val networkPlacement: String?

  public val revenue: Double

  public val adFormat: CloudXAdFormat
}
