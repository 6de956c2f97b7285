/*
 * Runs main, waits for its r future, then checks an eval request returns [1, 2].
 */
import scala.concurrent.Await
import scala.concurrent.duration._

class MainTest {
  def testJob(): Unit = {
    main.main(Array())
    Await.result(main.r, 30.seconds)
    assert(Await.result(main.t.request("vim_eval", List("[winnr(), winnr('$')]")), 9.seconds) == List(1, 2))
  }
}
