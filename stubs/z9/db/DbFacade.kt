// Stand-in for the daemon framework's database facade: Hibernate sessions on H2, with only the
// members the driver calls.
package z9.db

import org.hibernate.Session
import org.hibernate.SessionFactory
import org.hibernate.cfg.Configuration
import org.slf4j.LoggerFactory
import z9.db.devstatedelta.DevStateDelta
import z9.meta.ObjectModel
import z9.om.Account
import z9.om.Node
import z9.om.Site
import z9.om.dev.Dev
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.util.Logging
import java.util.Date

/** Opens the database at the JDBC url, e.g. "jdbc:h2:mem:test" or "jdbc:h2:./lastlock". */
class DbFacade(url: String) {
    private val sessionFactory: SessionFactory = Configuration()
        .setProperty("hibernate.connection.url", url)
        .setProperty("hibernate.hbm2ddl.auto", "update")
        .apply { listOf(Account::class, Node::class, Site::class, Dev::class, Controller::class, Door::class, Evt::class).forEach { addAnnotatedClass(it.java) } }
        .buildSessionFactory()

    fun openSession(): Session = sessionFactory.openSession()

    /** Rolls back what was left uncommitted, then closes. */
    fun closeSession(session: Session) {
        if (session.transaction.isActive) session.transaction.rollback()
        session.close()
    }

    /** Saves the builder's event in the session's transaction; the caller commits. */
    fun saveEvt(logPrefix: String, session: Session, evtBuilder: EvtBuilder) {
        beginTransactionIfNotActive(session)
        session.save(evtBuilder.evt)
        logger.info("${logPrefix}saved event ${evtBuilder.evt.evtCode} externalId=${evtBuilder.evt.externalId} hwTime=${evtBuilder.evt.hwTime} door=${Logging.toRefString(evtBuilder.evt.door)}")
    }

    /** Applies the deltas to the device and saves the event of each delta that changed its state. */
    fun changeDevAspectState(logPrefix: String, devUnid: Int, deltas: Array<out DevStateDelta>) {
        val session = openSession()
        try {
            beginTransactionIfNotActive(session)
            val dev = session.get(Dev::class.java, devUnid) ?: return
            for (evtBuilder in deltas.mapNotNull { it.applyTo(dev) }) {
                logger.info("${logPrefix}${Logging.toRefString(dev)} '${dev.name}' is now ${dev.commState}")
                evtBuilder.evt.hwTime = Date()
                evtBuilder.evt.door = dev as? Door
                evtBuilder.evt.evtControllerRef = dev as? Controller ?: ObjectModel.proxySafeCast(dev.physicalParent, Controller::class.java)
                saveEvt(logPrefix, session, evtBuilder)
            }
            flushAndCommitIfTransactionActive(session)
        } finally {
            closeSession(session)
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(DbFacade::class.java)

        fun findByExternalId(session: Session, type: Class<*>, externalId: String): Any? =
            session.createQuery("from ${type.name} where externalId = :externalId")
                .setParameter("externalId", externalId).setMaxResults(1).uniqueResult()

        fun findByExternalIdAndAccount(session: Session, type: Class<*>, externalId: String, accountUnid: Int?): Any? =
            session.createQuery("from ${type.name} where externalId = :externalId and account.unid = :accountUnid")
                .setParameter("externalId", externalId).setParameter("accountUnid", accountUnid).setMaxResults(1).uniqueResult()

        fun beginTransactionIfNotActive(session: Session) {
            if (!session.transaction.isActive) session.beginTransaction()
        }

        fun flushAndCommitIfTransactionActive(session: Session) {
            if (session.transaction.isActive) {
                session.flush()
                session.transaction.commit()
            }
        }
    }
}

/** Builds one event; its fields are set on [evt] before it is saved. */
class EvtBuilder(evtCode: EvtCode) {
    val evt = Evt().also { it.evtCode = evtCode }
}

/** The session a door resync runs in. */
class SessionHolder(val session: Session)

/** One changed row, as the daemon passes it to its drivers. */
class DbChange(val type: Class<*>, val unid: Int)
