package io.melderix.v2

object Test {

  def main(args: Array[String]): Unit = {
    def req(i: Int): Int = {
      if (i >= 100000) i
      else {
        println(i)
        // The call is in tail position, so the compiler turns the recursion into a loop.
        req(i + 1)
      }
    }

    req(1)
  }
}
