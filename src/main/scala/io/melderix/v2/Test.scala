package io.melderix.v2

object Test {

  def main(args: Array[String]): Unit = {
    def req(i: Int): Int = {
      if (i >= 100000) i
      else {
        println(i)
        // Matching on the result keeps this call out of tail position, so each step holds a stack
        // frame.
        req(i + 1) match {
          case x => x
        }
      }
    }

    req(1)
  }
}
