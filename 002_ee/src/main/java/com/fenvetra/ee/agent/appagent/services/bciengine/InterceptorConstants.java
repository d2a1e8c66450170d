/*
 * Constant string prefixes that name interceptor configuration keys, grouped by the technology
 * they instrument. Most follow the form entry., exit., error. or activity. plus a technology name
 * and a trailing dot. Many constants are nested, so a longer prefix begins with a shorter one, and
 * a plain startsWith test on the shorter one also accepts keys of the longer one.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Interceptor configuration strings.
 *
 */
public class InterceptorConstants
{
     /**
      * Begins with EXIT_PREFIX, like every other exit.* constant here, so a test for "exit." alone
      * matches it as well.
      */
     public final static String CASSANDRA_EXIT_PREFIX = "exit.cassandra.";
     public final static String CUSTOM_ENTRY_PREFIX = "entry.custom.";
     public final static String DATA_PREFIX = "data.";
     /**
      * Nested under DATA_PREFIX: "data.eum.x" also starts with "data.", so telling the two apart
      * means testing the EUM prefix first.
      */
     public final static String EUM_PREFIX = "data.eum.";
     /**
      * The diag.* prefixes share "diag." and are separated only by their second segment, such as
      * tx, mem or snapshot.
      */
     public final static String DIAG_BT = "diag.tx.";
     public final static String DIAG_MEM = "diag.mem.";
     public final static String DIAG_SNAPSHOT = "diag.snapshot.";
     public final static String DIAG_UNINSTRUMENTED = "diag.uninstrumented.";
     public final static String DIAG_LIVEMODE = "diag.livemode.";



     public final static String EJB_ENTRY_PREFIX = "entry.ejb.";
     public static final String ENTRY_FORK = "entry.thread.";
     /**
      * ENTRY_PREFIX and EXIT_PREFIX are the common heads of most constants here; for example,
      * "entry.ejb." starts with ENTRY_PREFIX.
      */
     public static final String ENTRY_PREFIX = "entry.";
     public static final String EXIT_PREFIX = "exit.";
     public final static String HTTP_EXIT_PREFIX = "exit.http.";
     public final static String JDBC_EXIT_PREFIX = "exit.jdbc.";
     public final static String MONGO_EXIT_PREFIX = "exit.mongo.";
     
     public final static String JMS_ENTRY_PREFIX = "entry.jms.";
     public final static String JMS_EXIT_PREFIX = "exit.jms.";

     public final static String JAKARTA_EXIT_PREFIX = "exit.jakarta.";
     public final static String JAKARTA_ENTRY_PREFIX = "entry.jakarta.";

     public final static String KAFKA_EXIT_PREFIX = "exit.kafka.";
     public final static String KAFKA_ENTRY_PREFIX = "entry.kafka.";
     
     public final static String AXON_EXIT_PREFIX = "exit.axon.";
     public final static String AXON_ENTRY_PREFIX = "entry.axon.";

     public final static String LOGGER_PREFIX = "logger.";
     public final static String MULE = "mule.";
     /**
      * Unlike MULE, this one carries the exit. head, so a key built from it does not start with
      * "mule.".
      */
     public final static String MULE_EXIT = "exit.mule.";
     public final static String POJO_ENTRY_PREFIX = "entry.pojo.";
     /**
      * "entry.pojo.local." starts with POJO_ENTRY_PREFIX, so a test on the shorter prefix alone
      * would also accept local POJO keys.
      */
     public final static String LOCAL_POJO_ENTRY_PREFIX = "entry.pojo.local.";

     public final static String SERVLET_ENTRY_PREFIX = "entry.servlet.";
     public final static String SOAP_EXIT_PREFIX = "exit.soap.";
     public final static String CUSTOM_EXIT_PREFIX = "custom.exit";
     public final static String SPRING_ENTRY_PREFIX = "entry.spring.";
     public final static String SPRING_EXIT_PREFIX = "exit.spring.";
     /**
      * Both spring.int prefixes are nested inside their spring counterparts; "exit.spring.int.a"
      * also starts with "exit.spring.".
      */
     public final static String SPRING_INTEGRATION_EXIT_PREFIX = "exit.spring.int.";
     public final static String SPRING_INTEGRATION_ENTRY_PREFIX = "entry.spring.int.";
     
     public final static String STRUTS_ENTRY_PREFIX = "entry.struts.";
     public final static String SYNAPSE_ENTRY_PREFIX = "entry.synapse";
     public final static String THRIFT_ENTRY_PREFIX = "entry.thrift.";
     public final static String THRIFT_EXIT_PREFIX = "exit.thrift.";
     public final static String WEBSERVICE_ENTRY_PREFIX = "entry.webservice.";
     public final static String WEBSOCKET_ENTRY_PREFIX = "entry.websocket.";
     public final static String WEBSOCKET_EXIT_PREFIX = "exit.websocket.";
     public final static String JDBC_RESULTSET_PREFIX = "jdbc.resultset";
     public final static String ASYNC_HANDOFF_PREFIX = "async.handoff.";
     public final static String ASYNC2_PREFIX = "async2.";



     /**
      * The producer and consumer prefixes, and the vertx and ibmbpm activity prefixes further
      * down, all begin with this one.
      */
     public final static String CUSTOM_ACTIVITY = "activity.";
     public final static String CUSTOM_ACTIVITY_PRODUCER = "activity.producer.";
     public final static String CUSTOM_ACTIVITY_CONSUMER = "activity.consumer.";
     
     public final static String NETWORK_SOCKET_PREFIX = "socket.interceptor";
     public final static String NPM_PREFIX = "npm.socket";
     
     public final static String JRUBY_PREFIX = "jruby";

     public final static String AWS_PREFIX = "exit.aws.";

     public final static String CLEANUP_PREFIX = "cleanup.";
     public final static String HEAP_COUNT_PREFIX = "heap.count";
     public final static String ERROR_CAPTURE_PREFIX = "error.capture";


     /**
      * Begins with "netty." rather than entry. or exit., so it does not overlap
      * MICRONAUT_ENTRY_PREFIX or MICRONAUT_EXIT_PREFIX.
      */
     public final static String MICRONAUT = "netty.micronaut.";
     public final static String PLAY_PREFIX = "play.";
     public final static String VERTX_HTTP_ENTRY_PREFIX = "entry.vertx.http.";
     public final static String VERTX_HTTP_EXIT_PREFIX = "exit.vertx.http.";
     /**
      * Error prefixes start with "error.", separate from entry. and exit., so an entry or exit
      * test never matches them.
      */
     public final static String VERTX_HTTP_ERROR_PREFIX = "error.vertx.http.";
     /**
      * Nested inside CUSTOM_ACTIVITY_PRODUCER, so "activity.producer.vertx.http.x" also starts
      * with "activity.producer.".
      */
     public final static String VERTX_HTTP_INPROCESS_PRODUCER_PREFIX = "activity.producer.vertx.http.";
     public final static String VERTX_HTTP_INPROCESS_CONSUMER_PREFIX = "activity.consumer.vertx.http.";

     public final static String VERTX_MESSAGE_ENTRY_PREFIX = "entry.vertx.message.";
     public final static String VERTX_MESSAGE_EXIT_PREFIX = "exit.vertx.message.";
     public final static String VERTX_DB_EXIT_PREFIX = "exit.vertx.db.";
     public final static String AKKA_LOCAL_PREFIX = "akka.local.activity.";

     public final static String TIBCO_PREFIX = "tibco.";

     /**
      * IBM BPM keys come in a bare form and an entry. form; the entry. form does not start with
      * the bare one.
      */
     public final static String IBM_BPM_REST_PREFIX = "ibmbpm.rest.";
     public final static String IBM_BPM_REST_ENTRY_PREFIX = "entry.ibmbpm.rest.";
     public final static String IBM_BPM_POJO_PREFIX = "ibmbpm.pojo.";
     public final static String IBM_BPM_POJO_ENTRY_PREFIX = "entry.ibmbpm.pojo.";
     public final static String IBM_BPM_CUSTOM_ACTIVITY_PRODUCER = "activity.producer.ibmbpm.rest.";
     public final static String IBM_BPM_CUSTOM_ACTIVITY_CONSUMER = "activity.consumer.ibmbpm.rest.";

     public final static String RESOURCE_ENTRY_PREFIX = "entry.resource.";

     /**
      * The three netty v4 prefixes share the "netty.v4.http." tail and differ only in their
      * leading entry., error. or exit. segment.
      */
     public final static String NETTY_V4_ENTRY_PREFIX = "entry.netty.v4.http.";
     public final static String NETTY_V4_HTTP_ERROR_PREFIX = "error.netty.v4.http.";
     public final static String NETTY_V4_EXIT_PREFIX = "exit.netty.v4.http.";
     public final static String RIBBON_HTTP_ERROR_PREFIX = "error.ribbon.http.";

     public final static String DATAPIPELINE_PREFIX = "datapipeline.";

     public final static String GRPC_ENTRY_PREFIX = "entry.grpc.";
     public final static String GRPC_EXIT_PREFIX = "exit.grpc.";
     public final static String COUCHBASE_EXIT_PREFIX = "exit.couchbase.";
     public final static String MICRONAUT_ENTRY_PREFIX = "entry.micronaut.http.";
     public final static String MICRONAUT_EXIT_PREFIX  = "exit.micronaut.http.";

     public static final String WSO2_HTTP_ENTRY_PREFIX = "entry.wso2.http.";
     public static final String WSO2_HTTP_EXIT_PREFIX = "exit.wso2.http.";
     public static final String JETTY_HTTP_ENTRY_PREFIX = "entry.jetty.http.";

     public static final String QUARKUS_BEAN_PREFIX = "quarkus.bean.";


}
