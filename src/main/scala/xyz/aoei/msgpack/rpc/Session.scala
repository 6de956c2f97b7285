/*
 * Runs a MessagePack-RPC client over two streams. request writes [0, id, method, args] and returns
 * a future stored under that id in pending. A reader thread started at construction completes that
 * future with the decoded result or an error. Apart from Long, String and List, values are packed
 * as extension types taken from types.
 */
package xyz.aoei.msgpack.rpc

import java.io._

import scala.collection.concurrent.TrieMap
import scala.concurrent._

import org.msgpack.core.MessagePack
import org.msgpack.value._

case class ExtendedType[T](cls: Class[T], typeId: Byte, serializer: T => Array[Byte], deserializer: Array[Byte] => T)

class Session(in: InputStream, out: OutputStream, types: List[ExtendedType[_]]) {
  val packer = MessagePack.newDefaultPacker(out)
  val pending = TrieMap[Long, Promise[Any]]()
  var id = 0L

  /**
   * Locking packer keeps id increments and messages from interleaving; the promise is stored
   * before writing so an early reply finds it.
   */
  def request(method: String, args: List[Any]): Future[Any] = packer.synchronized {
    id += 1
    val p = Promise[Any]()
    pending(id) = p
    pack(List(0L, id, method, args))
    packer.flush()
    p.future
  }

  def pack(v: Any): Unit = v match {
    case l: Long => packer.packLong(l)
    case s: String => packer.packString(s)
    case l: List[_] => packer.packArrayHeader(l.size); l.foreach(pack)
    case x =>
      // The first type whose class matches is used; .get throws when none does.
      val t = types.find(_.cls.isInstance(x)).get.asInstanceOf[ExtendedType[Any]]
      val b = t.serializer(x)
      packer.packExtensionTypeHeader(t.typeId, b.length).writePayload(b)
  }

  def decode(v: Value): Any = v match {
    case _: NilValue => null
    case i: IntegerValue => i.toLong
    case a: ArrayValue => List.tabulate(a.size)(i => decode(a.get(i)))
    case e: ExtensionValue => types.find(_.typeId == e.getType).fold[Any](v)(_.deserializer(e.getData))
    case _ => v
  }

  new Thread(() => {
    val u = MessagePack.newDefaultUnpacker(in)
    while (u.hasNext) {
      val m = u.unpackValue.asArrayValue
      val p = pending.remove(m.get(1).asIntegerValue.toLong).get
      if (m.get(2).isNilValue) p.success(decode(m.get(3))) else p.failure(new Exception(m.get(2).toString))
    }
  }).start()
}
