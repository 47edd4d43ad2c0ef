package com.lorvonix.tjagency;

import static com.lorvonix.tjagency.AppTestSupport.*;

import org.junit.After;
import org.junit.Before;

import agencyserver.AgencyServer;

// 웹 서비스 대역을 테스트마다 새로 띄우고, 회원 agent01 의 휴대폰을 줍니다.
abstract class ServicesTestBase {

	AgencyServer server;

	@Before
	public void startServer() throws Exception {
		server = startServices();
		setPhone("+821012345678", "356938035643809");
	}

	@After
	public void stopServer() {
		server.stop();
	}
}
