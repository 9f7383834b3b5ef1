package io.melderix.v2

object Test {

  def main(args: Array[String]): Unit = {
    def count(i: Int): Int = {
      if (i >= 100000) i
      else {
        println(i)
        // The call is in tail position, so the compiler turns the recursion into a loop.
        count(i + 1)
      }
    }

    count(1)
  }
}
