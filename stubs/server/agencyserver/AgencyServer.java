/*
 * 회사 ASP 웹 서비스(/module/json/*.asp)와 문서 서버의 대역(stand-in)입니다.
 * 실제 서비스는 여기서 쓸 수 없어, JDK 의 com.sun.net.httpserver 로 127.0.0.1 에서 같은 요청을 받습니다.
 * 회원 정보는 stubs/server/members.tsv 에서 읽고, 로그인을 마친 휴대폰(번호와 단말기 고유번호)과
 * GCM 아이디는 메모리에 둡니다. 모든 응답은 이 자료와 요청에서 계산합니다.
 * GET /files/<이름> 은 stubs/files/ 의 파일을 내려줍니다.
 * 혼자 실행: java -cp target/test-classes agencyserver.AgencyServer [포트]
 */
package agencyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgencyServer {

	static class Member {
		String strId, strPassword, strType, strState, strPhone, strGCMId;
	}

	private final Map<String, Member> members = new HashMap<String, Member>();
	// 로그인 완료한 휴대폰: "번호\t단말기 고유번호" -> 회원 아이디
	private final Map<String, String> loggedPhones = new HashMap<String, String>();
	private final File filesFolder;
	private String strCurrentVersion = "";
	private String strMaintenanceMsg = null;
	private boolean bServiceEnded = false;
	private HttpServer server;

	public AgencyServer(String strStubsDir) throws IOException {
		filesFolder = new File(strStubsDir, "files");
		List<String> lines = Files.readAllLines(new File(strStubsDir, "server/members.tsv").toPath(), StandardCharsets.UTF_8);
		for (String strLine : lines) {
			String[] cols = strLine.split("\t");
			if (cols[0].equals("version")) {
				strCurrentVersion = cols[1];
			} else if (cols[0].equals("member")) {
				Member member = new Member();
				member.strId = cols[1];
				member.strPassword = cols[2];
				member.strType = cols[3];
				member.strState = cols[4];
				member.strPhone = cols[5];
				member.strGCMId = cols[6].equals("-") ? "" : cols[6];
				members.put(member.strId, member);
			}
		}
	}

	// 점검 안내문을 주면 점검 중, null 이면 정상
	public synchronized void setMaintenance(String strMsg) {
		strMaintenanceMsg = strMsg;
	}

	public synchronized void setServiceEnded(boolean bEnded) {
		bServiceEnded = bEnded;
	}

	public String start() throws IOException {
		return start(0);
	}

	public String start(int nPort) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", nPort), 0);
		server.createContext("/module/json/", this::handleJson);
		server.createContext("/files/", this::handleFile);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handleJson(HttpExchange exchange) throws IOException {
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String strName = exchange.getRequestURI().getPath().substring("/module/json/".length());
		String strJson;
		synchronized (this) {
			switch (strName) {
			case "uselimit_check.asp": strJson = useLimitCheck(form); break;
			case "autologin_check.asp": strJson = autoLoginCheck(form); break;
			case "login_check.asp": strJson = loginCheck(form); break;
			case "login_complete.asp": strJson = loginComplete(form); break;
			case "gcm_regist.asp": strJson = gcmRegist(form); break;
			default: strJson = null; break;
			}
		}
		if (strJson == null) {
			send(exchange, 404, "text/plain", new byte[0]);
		} else {
			send(exchange, 200, "application/json; charset=utf-8", strJson.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void handleFile(HttpExchange exchange) throws IOException {
		String strName = exchange.getRequestURI().getPath().substring("/files/".length());
		File file = new File(filesFolder, strName);
		if (!exchange.getRequestMethod().equals("GET") || !file.isFile()
				|| !file.getCanonicalPath().startsWith(filesFolder.getCanonicalPath() + File.separator)) {
			send(exchange, 404, "text/plain", new byte[0]);
		} else {
			send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		}
	}

	// 앱 버전 확인: 77 점검중, 33 서비스 종료, 88 업데이트 필요, 99 정상
	private String useLimitCheck(Map<String, String> form) {
		String strCode;
		if (strMaintenanceMsg != null) {
			strCode = "77";
		} else if (bServiceEnded) {
			strCode = "33";
		} else if (compareVersion(form.get("AppVer"), strCurrentVersion) < 0) {
			strCode = "88";
		} else {
			strCode = "99";
		}
		return "{\"USECHK\":{\"ResultCode\":" + quote(strCode) + ",\"MsgText\":" + quote(strMaintenanceMsg == null ? "" : strMaintenanceMsg) + "}}";
	}

	// 자동 로그인 확인: 21 로그인 완료한 휴대폰, 22 처음 보는 휴대폰, 01 필수정보 없음
	private String autoLoginCheck(Map<String, String> form) {
		String strCode = "01";
		Member member = null;
		if (has(form, "CelNo", "PrivateNo")) {
			member = members.get(loggedPhones.get(form.get("CelNo") + "\t" + form.get("PrivateNo")));
			strCode = member == null ? "22" : "21";
		}
		return "{\"AUTOLOGINCHK\":{\"ResultCode\":" + quote(strCode) + ",\"MemberID\":" + quote(member == null ? "" : member.strId)
				+ ",\"MemberType\":" + quote(member == null ? "" : member.strType) + "}}";
	}

	// 로그인: LoginResult 1 성공, 2 미가입, 3 비밀번호 오류, 4 사용제한, 6 대리점 아님, 7 미인증, 9 등록되지 않은 휴대폰
	private String loginCheck(Map<String, String> form) {
		if (!has(form, "CelNo", "PrivateNo", "MemberID", "MemberPW")) {
			return "{\"LOGINRESULT\":{\"ResultCode\":\"01\"}}";
		}
		Member member = members.get(form.get("MemberID"));
		int nResult;
		if (member == null) {
			nResult = 2;
		} else if (!member.strPassword.equals(form.get("MemberPW"))) {
			nResult = 3;
		} else if (member.strState.equals("restricted")) {
			nResult = 4;
		} else if (!member.strType.equals("agency")) {
			nResult = 6;
		} else if (member.strState.equals("unverified")) {
			nResult = 7;
		} else if (!member.strPhone.equals(form.get("CelNo"))) {
			nResult = 9;
		} else {
			nResult = 1;
		}
		if (nResult != 1) {
			return "{\"LOGINRESULT\":{\"ResultCode\":\"99\",\"LoginResult\":\"" + nResult + "\"}}";
		}
		return "{\"LOGINRESULT\":{\"ResultCode\":\"99\",\"LoginResult\":\"1\",\"GCMID_YN\":" + quote(member.strGCMId.isEmpty() ? "N" : "Y")
				+ ",\"MemberType\":" + quote(member.strType) + "}}";
	}

	// 로그인 완료: 99 휴대폰을 자동 로그인용으로 기억, 02 회원과 휴대폰이 맞지 않음
	private String loginComplete(Map<String, String> form) {
		String strCode = "01";
		if (has(form, "PrivateNo", "CelNo", "MemberID")) {
			strCode = "02";
			if (isMembersPhone(form)) {
				loggedPhones.put(form.get("CelNo") + "\t" + form.get("PrivateNo"), form.get("MemberID"));
				strCode = "99";
			}
		}
		return "{\"COMPLETELOGIN\":{\"ResultCode\":" + quote(strCode) + "}}";
	}

	// GCM 아이디 등록: 99 회원의 GCM 아이디 저장, 휴대폰도 자동 로그인용으로 기억 (로그인 완료와 같음), 02 회원과 휴대폰이 맞지 않음
	private String gcmRegist(Map<String, String> form) {
		String strCode = "01";
		if (has(form, "PrivateNo", "CelNo", "MemberID", "GCMID")) {
			strCode = "02";
			if (isMembersPhone(form)) {
				members.get(form.get("MemberID")).strGCMId = form.get("GCMID");
				loggedPhones.put(form.get("CelNo") + "\t" + form.get("PrivateNo"), form.get("MemberID"));
				strCode = "99";
			}
		}
		return "{\"REGISTGCM\":{\"ResultCode\":" + quote(strCode) + "}}";
	}

	private boolean isMembersPhone(Map<String, String> form) {
		Member member = members.get(form.get("MemberID"));
		return member != null && member.strPhone.equals(form.get("CelNo"));
	}

	private static boolean has(Map<String, String> form, String... names) {
		for (String strName : names) {
			if (form.get(strName) == null || form.get(strName).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	// 점으로 나눈 숫자를 앞에서부터 비교합니다. 없거나 숫자가 아닌 자리는 0 으로 봅니다.
	static int compareVersion(String strA, String strB) {
		String[] a = strA == null ? new String[0] : strA.split("\\.");
		String[] b = strB.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int nDiff = Integer.compare(number(a, i), number(b, i));
			if (nDiff != 0) {
				return nDiff;
			}
		}
		return 0;
	}

	private static int number(String[] parts, int nIndex) {
		try {
			return Integer.parseInt(parts[nIndex].trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static Map<String, String> parseForm(String strBody) {
		Map<String, String> form = new HashMap<String, String>();
		for (String strPair : strBody.split("&")) {
			int nEq = strPair.indexOf('=');
			if (nEq > 0) {
				form.put(URLDecoder.decode(strPair.substring(0, nEq), StandardCharsets.UTF_8),
						URLDecoder.decode(strPair.substring(nEq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	// JSON 문자열: ASCII 밖의 글자는 \\uXXXX 로 적어 받는 쪽의 문자셋과 상관없이 읽히게 합니다.
	private static String quote(String strValue) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : strValue.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	private static void send(HttpExchange exchange, int nStatus, String strType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", strType);
		exchange.sendResponseHeaders(nStatus, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		AgencyServer agencyServer = new AgencyServer("stubs");
		System.out.println("AgencyServer: " + agencyServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
	}
}
