/*
 * Builds programs as a free monad over three operations (run a thunk, print an event sent to a
 * named target, run a nested flow) and interprets them into a cats-effect type. opToIO turns each
 * operation into Effect, a Sync- or Async-tagged wrapper over F. effectMonad chains those wrappers
 * through F's Concurrent instance. main folds one flow into IO, prints a tag prefix and runs it.
 */
package io.melderix.v2

import cats.arrow.FunctionK
import cats.effect.{Concurrent, IO}
import cats.free.Free
import cats.{Monad, ~>}

import scala.concurrent.ExecutionContext

object Core {
  case class Event(data: Any)

  type Flow[A] = Free[Op, A]

  sealed trait Op[A]
  case class Eval[A](body: () => A) extends Op[A]
  case class Send(body: () => Event, p: String) extends Op[Unit]
  case class Blocking[A](body: () => Flow[A]) extends Op[A]

  /**
   * Thunks are taken by name and wrapped, so nothing in them runs until the interpreted effect is
   * executed.
   */
  def eval[A](thunk: => A): Flow[A] = Free.liftF[Op, A](Eval(() => thunk))
  def send(thunk: => Event, p: String): Flow[Unit] = Free.liftF[Op, Unit](Send(() => thunk, p))
  def blocking[A](body: => Flow[A]): Flow[A] = Free.liftF[Op, A](Blocking(() => body))

  sealed trait Result[A]
  case class SyncRes[A](a: A) extends Result[A]
  case class AsyncRes[A](a: A) extends Result[A]

  sealed abstract class Effect[A, F[_]](val fa: F[A])
  final case class Async[A, F[_]](override val fa: F[A]) extends Effect[A, F](fa)
  final case class Sync[A, F[_]](override val fa: F[A]) extends Effect[A, F](fa)

  implicit def effectMonad[F[_]: Concurrent]: Monad[({type L[A] = Effect[A, F]})#L] = new Monad[({type L[A] = Effect[A, F]})#L] {
    private val ct = implicitly[Concurrent[F]]

    override def pure[A](x: A): Effect[A, F] = Sync(ct.pure(x))

    // flatMap and tailRecM always rewrap in Sync, so an Async tag on an input is not carried into
    // the combined result.
    override def flatMap[A, B](fa: Effect[A, F])(f: A => Effect[B, F]): Effect[B, F] = {
      Sync(ct.flatMap(fa.fa) { a => f(a).fa })
    }

    override def tailRecM[A, B](a: A)(f: A => Effect[Either[A, B], F]): Effect[B, F] = {
      Sync(ct.flatMap(f(a).fa) {
        case Left(next) => tailRecM(next)(f).fa
        case Right(b) => ct.pure(b)
      })
    }
  }

  def opToIO[F[_]: Concurrent]: Op ~> ({type L[A] = Effect[A, F]})#L = new FunctionK[Op, ({type L[A] = Effect[A, F]})#L] {
    override def apply[A](fa: Op[A]): Effect[A, F] = {
      val ct = implicitly[Concurrent[F]]
      fa match {
        case Eval(body) => Sync(ct.delay(body()))
        // body() is forced inside delay, so the event is built only when the print runs.
        case Send(body, p) => Sync(ct.delay(println(s"send '${body()}' to $p")))
        // nested flows are interpreted lazily and marked as asynchronous
        case Blocking(body) => Async(ct.suspend(body().foldMap(opToIO[F])(effectMonad[F]).fa))
      }
    }
  }

  def main(args: Array[String]): Unit = {
    // The ContextShift lets the implicit Concurrent[IO] that opToIO and effectMonad require be
    // resolved.
    implicit lazy val ec: ExecutionContext = ExecutionContext.global
    implicit lazy val contextShift = IO.contextShift(ec)
    implicit lazy val timer = IO.timer(ec)

    // x is incremented only when the IO runs, so the steps print "point", then 1, then send
    // 'Event(point1)' to p1.
    var x = 0
    val program = for {
      v <- eval {
        x += 1
        "point"
      }
      _ <- eval(println(v))
      _ <- eval(println(x))
      _ <- blocking(send(Event(v + x), "p1"))
    } yield ()

    val io = program.foldMap(opToIO[IO])(effectMonad[IO]) match {
      case Sync(fa) => IO(println("sync->")).flatMap(_ => fa)
      case Async(fa) => IO(println("async->")).flatMap(_ => fa)
    }

    io.unsafeRunSync()
  }

}
