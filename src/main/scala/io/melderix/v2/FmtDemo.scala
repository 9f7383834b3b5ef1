/*
 * Chains an identity map and an always-true filter over List(1), so it returns 1.
 */
package io.melderix.v2

class FmtDemo {

  def testChain(): Int = {
    // Leading and trailing dots mixed here still parse as one call chain.
    List(1)
      .map(x => x).
      filter(x => true).
      last
  }
}
