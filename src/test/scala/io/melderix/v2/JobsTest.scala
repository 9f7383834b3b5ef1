/*
 * Checks that flows built with eval, send and blocking do nothing until interpreted into IO, and
 * compares console output captured from Core, Test and the caller flow with expected text. It also
 * checks that a 100000-step flatMap chain interprets to its count, and that FmtDemo's chain
 * returns 1.
 */
package io.melderix.v2

import java.io.ByteArrayOutputStream

import cats.effect.IO
import io.melderix.v2.Core._
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.ExecutionContext

class JobsTest {
  implicit val contextShift = IO.contextShift(ExecutionContext.global)

  /**
   * The body is by-name, so it runs inside Console.withOut and only its printed text lands in the
   * buffer.
   */
  private def out(body: => Unit): String = {
    val buffer = new ByteArrayOutputStream
    Console.withOut(buffer)(body)
    buffer.toString
  }

  @Test def coreMainPrintsTheFlow(): Unit =
    assertEquals("sync->\npoint\n1\nsend 'Event(point1)' to p1\n", out(Core.main(Array())))

  @Test def callerFlowRunsOnlyWhenInterpreted(): Unit = {
    var x = 0
    var built = false
    val flow = for {
      a <- eval { x += 1; x }
      _ <- send({ built = true; Event(a) }, "p2")
      b <- blocking(eval(a + 41))
    } yield b
    val effect = flow.foldMap(opToIO[IO])(effectMonad[IO])
    // foldMap only builds the effect, so neither side effect has run yet.
    assertEquals((0, false), (x, built))
    var result = 0
    assertEquals("send 'Event(1)' to p2\n", out { result = effect.fa.unsafeRunSync() })
    assertEquals((1, true, 42), (x, built, result))
    // Nests 100000 flatMaps, each adding one, so interpreting it must reach 100000 without
    // exhausting the stack.
    val long = (1 to 100000).foldLeft(eval(0))((flow, _) => flow.flatMap(n => eval(n + 1)))
    assertEquals(100000, long.foldMap(opToIO[IO])(effectMonad[IO]).fa.unsafeRunSync())
  }

  @Test def testMainCountsDeepOnTheDefaultStack(): Unit =
    // Expects each number from 1 to 99999 on its own line.
    assertEquals((1 until 100000).mkString("", "\n", "\n"), out(io.melderix.v2.Test.main(Array())))

  @Test def fmtDemoChainReturnsOne(): Unit = assertEquals(1, new FmtDemo().testChain())
}
