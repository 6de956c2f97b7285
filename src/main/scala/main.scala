/*
 * Starts an embedded nvim with no user config and links a msgpack-rpc Session to its stdin and
 * stdout. It then chains requests that split the window, list windows, make the first one current
 * and print the current window, with windows decoded as extension type 1.
 */
import java.io.InputStream
import java.io.OutputStream

import scala.concurrent.SyncVar
import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global
import scala.sys.process.Process
import scala.sys.process.ProcessIO

import xyz.aoei.msgpack.rpc._

object main extends App {
  /**
   * ProcessIO callbacks fill these on another thread, and the get calls at Session creation block
   * until both streams exist.
   */
  val inputStream = new SyncVar[InputStream]
  val outputStream = new SyncVar[OutputStream]

  val pb = Process(Seq("nvim", "-u", "NONE", "-N", "--embed"))
  // The process's stdin is written through outputStream, its stdout is read through inputStream
  val pio = new ProcessIO(stdin => outputStream.put(stdin), stdout => inputStream.put(stdout), _ => ())
  pb.run(pio)

  class Window(val data: Array[Byte])
  val windowType = new ExtendedType[Window](classOf[Window], 1, _.data, data => new Window(data))
  case class Testing()

  val t = new Session(inputStream.get, outputStream.get, List(windowType))
  val r = for {
    _ <- t.request("vim_command", List("vsp"))
    windows <- t.request("vim_get_windows", Nil)
    _ = println(s"??? $windows")
    _ <- t.request("vim_set_current_window", List(windows.asInstanceOf[List[Window]].head))
    window <- t.request("vim_get_current_window", Nil)
  } yield (println(s"win: $window"))
  // Only a failure anywhere in the request chain is printed here.
  r.failed.foreach(println)
}
